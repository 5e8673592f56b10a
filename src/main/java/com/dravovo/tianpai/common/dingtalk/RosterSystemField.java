/*
 * Maps each standard roster field to a display name, the group identifier it belongs to, and its
 * field code, and offers lookups from name or code back to the constant. Two indexes are built
 * once when the enum is initialised and are read-only afterwards, so each lookup is a single hash
 * probe on trimmed input. The Optional-returning finders treat null, empty or blank input as not
 * found, while the require variants turn a miss into an IllegalArgumentException.
 */
package com.dravovo.tianpai.common.dingtalk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * 花名册系统标准字段对照
 */
public enum RosterSystemField {

    /**
     * Most codes are the group identifier plus a hyphen and a suffix, for example sys00 and
     * sys00-name, but this does not hold for every constant.
     */
    NAME("姓名", "sys00", "sys00-name"),
    EMAIL("邮箱", "sys00", "sys00-email"),
    DEPARTMENT_IDS("部门id列表", "sys00", "sys00-deptIds"),
    MAIN_DEPARTMENT_ID("主部门id", "sys00", "sys00-mainDeptId"),
    DEPARTMENT("部门", "sys00", "sys00-dept"),
    MAIN_DEPARTMENT("主部门", "sys00", "sys00-mainDept"),
    POSITION("职位", "sys00", "sys00-position"),
    MOBILE("手机号", "sys00", "sys00-mobile"),
    JOB_NUMBER("工号", "sys00", "sys00-jobNumber"),
    TELEPHONE_EXTENSION("分机号", "sys00", "sys00-tel"),
    WORK_PLACE("办公地点", "sys00", "sys00-workPlace"),
    REMARK("备注", "sys00", "sys00-remark"),
    CONFIRM_JOIN_TIME("入职时间", "sys00", "sys00-confirmJoinTime"),
    /**
     * DUTY sits in group sys00 yet its code carries no group prefix, so a constant's group cannot
     * be derived from its code; RANK below is the same for sys01.
     */
    DUTY("zhiwu", "sys00", "0e3aed7e-2812-4851-87e6-aa6244deb5a9"),
    RANK("zhiji", "sys01", "419d7ae9-1d42-4b55-aae4-7248afb1b936"),
    EMPLOYEE_TYPE("yuangongleixing", "sys01", "sys01-employeeType"),
    EMPLOYEE_STATUS("yuangongzhuangtai", "sys01", "sys01-employeeStatus"),
    PROBATION_PERIOD_TYPE("shiyongqi", "sys01", "sys01-probationPeriodType"),
    REGULAR_TIME("zhuanzhengriqi", "sys01", "sys01-regularTime"),
    POSITION_LEVEL("岗位职级", "sys01", "sys01-positionLevel"),
    REAL_NAME("shenfenzhengxingming", "sys02", "sys02-realName"),
    CERTIFICATE_NUMBER("zhengjianhaoma", "sys02", "sys02-certNo"),
    BIRTH_TIME("chushengriqi", "sys02", "sys02-birthTime"),
    SEX_TYPE("xingbie", "sys02", "sys02-sexType"),
    NATION_TYPE("minzu", "sys02", "sys02-nationType"),
    CERTIFICATE_ADDRESS("shenfenzhengdizhi", "sys02", "sys02-certAddress"),
    CERTIFICATE_END_TIME("zhengjianyouxiaoqi", "sys02", "sys02-certEndTime"),
    MARRIAGE("婚姻状况", "sys02", "sys02-marriage"),
    JOIN_WORKING_TIME("首次参加工作时间", "sys02", "sys02-joinWorkingTime"),
    RESIDENCE_TYPE("hujileixing", "sys02", "sys02-residenceType"),
    ADDRESS("zhuzhi", "sys02", "sys02-address"),
    POLITICAL_STATUS("zhengzhimianmao", "sys02", "sys02-politicalStatus"),
    HIGHEST_EDUCATION("xueli", "sys03", "sys03-highestEdu"),
    GRADUATE_SCHOOL("biyeyuanxiao", "sys03", "sys03-graduateSchool"),
    GRADUATION_TIME("biyeshijian", "sys03", "sys03-graduationTime"),
    MAJOR("suoxuezhuanye", "sys03", "sys03-major"),
    BANK_ACCOUNT_NUMBER("yinhangkahao", "sys04", "sys04-bankAccountNo"),
    ACCOUNT_BANK("kaihuhang", "sys04", "sys04-accountBank"),
    CONTRACT_COMPANY_NAME("合同公司", "sys05", "sys05-contractCompanyName"),
    CONTRACT_TYPE("hetongleixing", "sys05", "sys05-contractType"),
    FIRST_CONTRACT_START_TIME("首次合同起始日", "sys05", "sys05-firstContractStartTime"),
    FIRST_CONTRACT_END_TIME("首次合同到期日", "sys05", "sys05-firstContractEndTime"),
    CURRENT_CONTRACT_START_TIME("hetongkaishiriqi", "sys05", "sys05-nowContractStartTime"),
    CURRENT_CONTRACT_END_TIME("hetongjieshuriqi", "sys05", "sys05-nowContractEndTime"),
    CONTRACT_PERIOD_TYPE("合同期限", "sys05", "sys05-contractPeriodType"),
    CONTRACT_RENEW_COUNT("续签次数", "sys05", "sys05-contractRenewCount"),
    URGENT_CONTACT_NAME("jinjilianxirenxingming", "sys06", "sys06-urgentContactsName"),
    URGENT_CONTACT_RELATION("lianxirenguanxi", "sys06", "sys06-urgentContactsRelation"),
    URGENT_CONTACT_PHONE("lianxirendianhua", "sys06", "sys06-urgentContactsPhone"),
    HAVE_CHILD("有无子女", "sys07", "sys07-haveChild"),
    CHILD_NAME("子女姓名", "sys07", "sys07-childName"),
    CHILD_SEX("子女性别", "sys07", "sys07-childSex"),
    CHILD_BIRTH_DATE("子女出生日期", "sys07", "sys07-childBirthDate"),
    PERSONAL_SOCIAL_INSURANCE("个人社保账号", "sys09", "sys09-personalSi"),
    PERSONAL_HOUSING_FUND("个人公积金账号", "sys09", "sys09-personalHf");

    private final String fieldName;

    /**
     * Shared by many constants, so it is not indexed and can only be reached through a name
     * lookup.
     */
    private final String fieldId;

    private final String fieldCode;

    /**
     * Names and codes are all distinct today; if two constants ever shared one, the later constant
     * in declaration order would silently replace the earlier one in the index.
     */
    private static final Map<String, RosterSystemField> NAME_INDEX;
    private static final Map<String, RosterSystemField> CODE_INDEX;

    static {
        Map<String, RosterSystemField> nameIndex = new HashMap<String, RosterSystemField>();
        Map<String, RosterSystemField> codeIndex = new HashMap<String, RosterSystemField>();
        for (RosterSystemField item : RosterSystemField.values()) {
            nameIndex.put(item.fieldName, item);
            codeIndex.put(item.fieldCode, item);
        }
        // Wrapping the maps as unmodifiable keeps the shared indexes fixed for all callers after
        // class initialisation.
        NAME_INDEX = Collections.unmodifiableMap(nameIndex);
        CODE_INDEX = Collections.unmodifiableMap(codeIndex);
    }

    RosterSystemField(String fieldName, String fieldId, String fieldCode) {
        this.fieldName = fieldName;
        this.fieldId = fieldId;
        this.fieldCode = fieldCode;
    }

    /** @return 标准字段中文名称 */
    public String getFieldName() {
        return fieldName;
    }

    /** @return 字段集合标识，例如 sys00/sys01 */
    public String getFieldId() {
        return fieldId;
    }

    /** @return 标准字段标识 */
    public String getFieldCode() {
        return fieldCode;
    }

    /**
     * 根据字段中文名称查询系统字段。
     *
     * @param fieldName 字段中文名称
     * @return 系统字段
     */
    public static Optional<RosterSystemField> findByName(String fieldName) {
        // Matching is exact and case-sensitive after trimming, so the key must equal the name as
        // written in the constant: "  邮箱 " trims to 邮箱 and returns EMAIL, while any other spelling
        // returns empty.
        if (fieldName == null || fieldName.trim().isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(NAME_INDEX.get(fieldName.trim()));
    }

    /**
     * 根据字段标识查询系统字段。
     *
     * @param fieldCode 字段标识
     * @return 系统字段
     */
    public static Optional<RosterSystemField> findByCode(String fieldCode) {
        // The same trimming rule applies to codes: " sys00-email" returns EMAIL, while a code that
        // differs only in case is not found.
        if (fieldCode == null || fieldCode.trim().isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(CODE_INDEX.get(fieldCode.trim()));
    }

    /**
     * 根据字段中文名称获取字段集合标识。
     *
     * @param fieldName 字段中文名称
     * @return fieldId
     */
    public static Optional<String> findFieldIdByName(String fieldName) {
        // For example, 邮箱 resolves to EMAIL and maps to sys00; an unknown name stays empty.
        return findByName(fieldName).map(RosterSystemField::getFieldId);
    }

    /**
     * 根据字段中文名称获取字段标识。
     *
     * @param fieldName 字段中文名称
     * @return fieldCode
     */
    public static Optional<String> findFieldCodeByName(String fieldName) {
        // For example, 邮箱 yields sys00-email.
        return findByName(fieldName).map(RosterSystemField::getFieldCode);
    }

    /**
     * 必须通过字段名称获取 fieldId，未找到时抛异常。
     *
     * @param fieldName 字段中文名称
     * @return fieldId
     */
    public static String requireFieldIdByName(String fieldName) {
        // Null, blank and unknown names all throw here; the message shows the name as it was
        // passed, before trimming.
        return findFieldIdByName(fieldName)
                .orElseThrow(() -> new IllegalArgumentException("未找到系统标准字段：" + fieldName));
    }

    /**
     * 必须通过字段名称获取 fieldCode，未找到时抛异常。
     *
     * @param fieldName 字段中文名称
     * @return fieldCode
     */
    public static String requireFieldCodeByName(String fieldName) {
        return findFieldCodeByName(fieldName)
                .orElseThrow(() -> new IllegalArgumentException("未找到系统标准字段：" + fieldName));
    }
}
