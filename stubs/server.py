#!/usr/bin/env python3
"""Stand-in for the servers that tianpai calls and these machines cannot reach.

It is not any of those services: it is a small local replacement, kept in memory, that answers
from what it is sent. One port on 127.0.0.1 (STUB_PORT, default 18443) serves:
  - as an HTTPS proxy: a CONNECT to one of HOSTS is answered 200, TLS is ended here with a
    certificate made on the first start (stubs/work/), and the request is served:
      oapi.dingtalk.com          DingTalk tokens, user create, roster update
      api.dingtalk.com           DingTalk roster query, Yida forms
      alimail-cn.aliyuncs.com    Alibaba Mail token, attachment list and download
      ocr-api.cn-hangzhou.aliyuncs.com  Aliyun OCR RecognizeAllText (text, no real recognition)
      ocr.tencentcloudapi.com    Tencent OCR RecognizeGeneralInvoice and VatInvoiceVerifyNew
  - as plain HTTP: POST of JSON is the EIC expense form endpoint; GET /mailbox/<path> serves the
    files under stubs/mailbox/, so an OCR call can be handed a URL on this machine.

A Java process goes through it with
  -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=18443
  -Djavax.net.ssl.trustStore=stubs/work/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit

Usage: python3 stubs/server.py                 serve until stopped
       python3 stubs/server.py CMD [ARGS...]   serve, run CMD, stop, exit with CMD's status
"""
import base64
import itertools
import json
import os
import re
import ssl
import subprocess
import sys
import threading
import time
import urllib.request
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
WORK = os.path.join(HERE, "work")
MAILBOX = os.path.join(HERE, "mailbox")
PORT = int(os.environ.get("STUB_PORT", "18443"))
HOSTS = ["oapi.dingtalk.com", "api.dingtalk.com", "alimail-cn.aliyuncs.com",
         "ocr-api.cn-hangzhou.aliyuncs.com", "ocr.tencentcloudapi.com"]
STOREPASS = "changeit"

LOCK = threading.Lock()
SEQ = itertools.count(1)
DING_TOKENS = set()
MAIL_TOKENS = set()
USERS = {}        # userid -> {"mobile": ..., "roster": {fieldCode: (groupId, value)}}
INSTANCES = {}    # formInstanceId -> {"formUuid", "appType", "formData", "modified"}
EIC_FORMS = {}    # id -> body

# user/create parameter -> (roster group id, field code)
CREATE_ROSTER = {"name": ("sys00", "sys00-name"), "email": ("sys00", "sys00-email"),
                 "dept_id_list": ("sys00", "sys00-deptIds"), "title": ("sys00", "sys00-position"),
                 "mobile": ("sys00", "sys00-mobile"), "job_number": ("sys00", "sys00-jobNumber"),
                 "work_place": ("sys00", "sys00-workPlace"), "remark": ("sys00", "sys00-remark"),
                 "hired_date": ("sys00", "sys00-confirmJoinTime")}


def make_certificate():
    """Writes the key, the certificate for HOSTS and the JVM truststore, once."""
    os.makedirs(WORK, exist_ok=True)
    cert, key, store = (os.path.join(WORK, n) for n in ("cert.pem", "key.pem", "truststore.jks"))
    if os.path.exists(store):
        return cert, key
    san = ",".join("DNS:" + h for h in HOSTS)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key,
                    "-out", cert, "-days", "3650", "-subj", "/CN=tianpai-stub",
                    "-addext", "subjectAltName=" + san], check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "tianpai-stub", "-file", cert,
                    "-keystore", store, "-storetype", "JKS", "-storepass", STOREPASS],
                   check=True, capture_output=True)
    return cert, key


def new_id(prefix):
    return "%s%d%s" % (prefix, next(SEQ), uuid.uuid4().hex[:8])


def fetch_text(url):
    """The document behind a URL, read as text."""
    with urllib.request.urlopen(url, timeout=10) as r:
        return r.read().decode("utf-8", "replace")


def now_gmt():
    return time.strftime("%Y-%m-%dT%H:%MZ", time.gmtime())


def matches(form_data, conditions):
    return all(str(form_data.get(k)) == str(v) for k, v in conditions.items())


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    host = None  # the host of the CONNECT tunnel; None for plain HTTP

    def log_message(self, fmt, *args):
        sys.stderr.write("[stub] %s %s\n" % (self.host or "http", fmt % args))

    # ---------- transport ----------
    def do_CONNECT(self):
        host = self.path.rsplit(":", 1)[0]
        if host not in HOSTS:
            self.send_error(502, "no stand-in for " + host)
            return
        self.send_response(200, "Connection Established")
        self.send_header("Content-Length", "0")
        self.end_headers()
        self.wfile.flush()
        self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.host = host

    def do_GET(self):
        self.dispatch()

    do_POST = do_PUT = do_DELETE = do_GET

    def dispatch(self):
        url = urlsplit(self.path)
        self.route = unquote(url.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.body = self.read_body()
        if os.environ.get("STUB_DEBUG"):
            self.log_message("headers %s body %r", dict(self.headers), self.body[:800])
        try:
            serve = {None: self.plain, "oapi.dingtalk.com": self.oapi, "api.dingtalk.com": self.api,
                     "alimail-cn.aliyuncs.com": self.mail, "ocr.tencentcloudapi.com": self.tencent,
                     "ocr-api.cn-hangzhou.aliyuncs.com": self.aliyun_ocr}[self.host]
            if serve in (self.tencent, self.aliyun_ocr):  # these keep no state and may fetch from this server
                return serve()
            with LOCK:
                serve()
        except Exception as e:  # a fault of the stand-in itself
            self.log_message("stand-in fault: %r, body %r", e, self.body[:500])
            self.reply(500, {"code": "StubError", "message": repr(e)})

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip(), 16)
                body += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return body
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def reply(self, status, obj, content_type="application/json;charset=utf-8"):
        data = obj if isinstance(obj, bytes) else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def json_body(self):
        return json.loads(self.body or b"{}")

    def form(self):
        """Parameters of a form post joined with those of the query string."""
        params = dict(self.query)
        if "json" in (self.headers.get("Content-Type") or ""):
            params.update(self.json_body())
        else:
            params.update({k: v[0] for k, v in parse_qs(self.body.decode()).items()})
        return params

    # ---------- oapi.dingtalk.com ----------
    def oapi(self):
        params = self.form()
        if self.route == "/gettoken":
            if not params.get("appkey") or not params.get("appsecret"):
                return self.reply(200, {"errcode": 40089, "errmsg": "不合法的corpid或corpsecret"})
            token = uuid.uuid4().hex
            DING_TOKENS.add(token)
            return self.reply(200, {"errcode": 0, "errmsg": "ok", "access_token": token, "expires_in": 7200})
        if params.get("access_token") not in DING_TOKENS:
            return self.reply(200, {"errcode": 40014, "errmsg": "不合法的access_token"})
        if self.route == "/topapi/v2/user/create":
            return self.user_create(params)
        if self.route == "/topapi/smartwork/hrm/employee/v2/update":
            param = params.get("param") or {}
            return self.roster_update(json.loads(param) if isinstance(param, str) else param)
        self.reply(404, {"errcode": 404, "errmsg": "no such api: " + self.route})

    def user_create(self, p):
        for required in ("name", "mobile", "dept_id_list"):
            if not p.get(required):
                return self.reply(200, {"errcode": 40035, "errmsg": "缺少参数 " + required})
        if any(u["mobile"] == p["mobile"] for u in USERS.values()):
            return self.reply(200, {"errcode": 60104, "errmsg": "手机号码在公司中已注册"})
        userid = p.get("userid") or new_id("user")
        if userid in USERS:
            return self.reply(200, {"errcode": 60102, "errmsg": "userid在公司中已存在"})
        roster = {code: (group, str(p[k])) for k, (group, code) in CREATE_ROSTER.items() if p.get(k)}
        USERS[userid] = {"mobile": p["mobile"], "roster": roster}
        self.reply(200, {"errcode": 0, "errmsg": "ok", "request_id": new_id("req"), "result": {"userid": userid}})

    def roster_update(self, param):
        user = USERS.get(param.get("userid"))
        if user is None:
            return self.reply(200, {"errcode": 60121, "errmsg": "找不到该用户"})
        for group in param.get("groups") or []:
            for section in group.get("sections") or []:
                for field in section.get("section") or []:
                    user["roster"][field["field_code"]] = (group.get("group_id"), field.get("value"))
        self.reply(200, {"errcode": 0, "errmsg": "ok", "success": True, "result": True})

    # ---------- api.dingtalk.com ----------
    def api(self):
        if self.headers.get("x-acs-dingtalk-access-token") not in DING_TOKENS:
            return self.reply(401, {"code": "InvalidAuthentication", "message": "不合法的access_token"})
        r = self.route
        if r == "/v1.0/hrm/rosters/lists/query":
            return self.roster_query(self.json_body())
        if r.startswith("/v1.0/yida/") or r.startswith("/v2.0/yida/"):
            p = self.form()
            if not p.get("systemToken") or not (p.get("appType") or r.startswith("/v1.0/yida/apps/temporaryUrls/")):
                return self.reply(400, {"code": "Forbidden.AccessDenied", "message": "appType或systemToken不正确"})
            if r == "/v1.0/yida/forms/instances/insertOrUpdate":
                return self.yida_insert_or_update(p)
            if r == "/v1.0/yida/forms/instances/search":
                return self.yida_search(p)
            if r == "/v1.0/yida/forms/instances" and self.command == "PUT":
                return self.yida_update(p)
            if r.startswith("/v2.0/yida/forms/instances/"):
                inst = INSTANCES.get(r.rsplit("/", 1)[1])
                if inst is None:
                    return self.reply(400, {"code": "InstanceNotFound", "message": "实例不存在"})
                return self.reply(200, {"formInstId": r.rsplit("/", 1)[1], "formData": inst["formData"],
                                        "modifiedTimeGMT": inst["modified"]})
            if r.startswith("/v1.0/yida/forms/innerTables/"):
                return self.yida_inner_table(r.rsplit("/", 1)[1], p)
            if r.startswith("/v1.0/yida/apps/temporaryUrls/"):
                if not p.get("fileUrl"):
                    return self.reply(400, {"code": "MissingFileUrl", "message": "fileUrl不能为空"})
                expires = int(time.time() * 1000) + int(p.get("timeout") or 0)
                sep = "&" if "?" in p["fileUrl"] else "?"
                return self.reply(200, {"result": "%s%sappType=%s&expires=%d&signature=%s" % (
                    p["fileUrl"], sep, r.rsplit("/", 1)[1], expires, uuid.uuid4().hex)})
        self.reply(404, {"code": "NotFound", "message": "no such api: " + r})

    def roster_query(self, body):
        result = []
        for userid in body.get("userIdList") or []:
            user = USERS.get(userid)
            if user is None:
                continue
            fields = [{"fieldCode": code, "groupId": group, "fieldName": code,
                       "fieldValueList": [{"itemIndex": 0, "label": value, "value": value}]}
                      for code, (group, value) in user["roster"].items()]
            result.append({"userId": userid, "corpId": "ding-stub", "fieldDataList": fields})
        self.reply(200, {"result": result})

    def yida_insert_or_update(self, p):
        data = json.loads(p.get("formDataJson") or "{}")
        cond = json.loads(p.get("searchCondition") or "{}")
        if isinstance(cond, list):  # [{"key": ..., "value": ...}, ...]
            cond = {c["key"]: c.get("value") for c in cond}
        found = [i for i, inst in INSTANCES.items()
                 if cond and inst["formUuid"] == p.get("formUuid") and matches(inst["formData"], cond)]
        if found:
            INSTANCES[found[0]]["formData"].update(data)
            INSTANCES[found[0]]["modified"] = now_gmt()
            return self.reply(200, {"result": [found[0]]})
        inst_id = new_id("FINST-")
        INSTANCES[inst_id] = {"formUuid": p.get("formUuid"), "appType": p["appType"], "formData": data,
                              "modified": now_gmt()}
        self.reply(200, {"result": [inst_id]})

    def yida_search(self, p):
        cond = json.loads(p.get("searchFieldJson") or "{}")
        page, size = int(p.get("currentPage") or 1), int(p.get("pageSize") or 10)
        hits = [dict(formInstanceId=i, formUuid=inst["formUuid"], formData=inst["formData"],
                     modifiedTimeGMT=inst["modified"])
                for i, inst in INSTANCES.items()
                if inst["formUuid"] == p.get("formUuid") and matches(inst["formData"], cond)]
        self.reply(200, {"currentPage": page, "totalCount": len(hits),
                         "data": hits[(page - 1) * size:page * size]})

    def yida_update(self, p):
        inst = INSTANCES.get(p.get("formInstanceId"))
        if inst is None:
            return self.reply(400, {"code": "InstanceNotFound", "message": "实例不存在"})
        inst["formData"].update(json.loads(p.get("updateFormDataJson") or "{}"))
        inst["modified"] = now_gmt()
        self.reply(200, {})

    def yida_inner_table(self, inst_id, p):
        inst = INSTANCES.get(inst_id)
        if inst is None:
            return self.reply(400, {"code": "InstanceNotFound", "message": "实例不存在"})
        rows = inst["formData"].get(p.get("tableFieldId")) or []
        page, size = int(p.get("pageNumber") or 1), int(p.get("pageSize") or 10)
        self.reply(200, {"pageNumber": page, "totalCount": len(rows), "data": rows[(page - 1) * size:page * size]})

    # ---------- alimail-cn.aliyuncs.com ----------
    def mail(self):
        if self.route == "/oauth2/v2.0/token":
            p = self.form()
            if p.get("grant_type") != "client_credentials" or not p.get("client_id") or not p.get("client_secret"):
                return self.reply(400, {"error": "invalid_client", "error_description": "client_id或client_secret不正确"})
            token = uuid.uuid4().hex
            MAIL_TOKENS.add(token)
            return self.reply(200, {"access_token": token, "token_type": "bearer", "expires_in": 3600})
        auth = self.headers.get("Authorization") or ""
        if not auth.startswith("Bearer ") or auth[7:] not in MAIL_TOKENS:
            return self.reply(401, {"code": "Unauthorized", "message": "access token无效"})
        parts = self.route.strip("/").split("/")
        # v2/users/{address}/messages/{id}/attachments[/{attachmentId}/$value]
        if len(parts) < 6 or parts[:2] != ["v2", "users"] or parts[3] != "messages" or parts[5] != "attachments":
            return self.reply(404, {"code": "NotFound", "message": "no such api"})
        folder = os.path.join(MAILBOX, os.path.basename(parts[2]), os.path.basename(parts[4]))
        if not os.path.isdir(folder):
            return self.reply(404, {"code": "MessageNotFound", "message": "邮件不存在"})
        names = sorted(os.listdir(folder))
        if len(parts) == 6:
            return self.reply(200, {"attachments": [
                {"id": str(n), "name": name, "contentType": content_type(name),
                 "size": os.path.getsize(os.path.join(folder, name))} for n, name in enumerate(names, 1)]})
        if len(parts) == 8 and parts[7] == "$value" and parts[6].isdigit() and 1 <= int(parts[6]) <= len(names):
            name = names[int(parts[6]) - 1]
            with open(os.path.join(folder, name), "rb") as f:
                return self.reply(200, f.read(), content_type(name))
        self.reply(404, {"code": "AttachmentNotFound", "message": "附件不存在"})

    # ---------- OCR ----------
    def aliyun_ocr(self):
        p = self.form()
        request_id = str(uuid.uuid4()).upper()
        if not credential(self.headers.get("Authorization")):
            return self.reply(400, {"Code": "MissingAccessKeyId", "Message": "AccessKeyId is mandatory", "RequestId": request_id})
        if p.get("Action", self.headers.get("x-acs-action")) != "RecognizeAllText":
            return self.reply(400, {"Code": "InvalidAction.NotFound", "Message": "action not found", "RequestId": request_id})
        try:
            text = fetch_text(p["Url"]) if p.get("Url") else self.body.decode("utf-8", "replace")
        except Exception as e:
            return self.reply(400, {"Code": "illegalImageUrl", "Message": "图片下载失败: %s" % e, "RequestId": request_id})
        self.reply(200, {"RequestId": request_id, "Data": {"Content": text, "PageNo": 1, "SubImageCount": 1,
                                                            "Width": 0, "Height": 0}})

    def tencent(self):
        action, p = self.headers.get("X-TC-Action"), self.json_body()
        request_id = str(uuid.uuid4())
        if not credential(self.headers.get("Authorization")):
            return self.tc_error("AuthFailure.SecretIdNotFound", "密钥不存在", request_id)
        if action == "RecognizeGeneralInvoice":
            try:
                if p.get("ImageUrl"):
                    text = fetch_text(p["ImageUrl"])
                else:
                    text = base64.b64decode(p.get("ImageBase64") or "").decode("utf-8", "replace")
            except Exception as e:
                return self.tc_error("FailedOperation.DownLoadError", "文件下载失败: %s" % e, request_id)
            lines = [line.strip() for line in text.splitlines() if line.strip()]
            items = [dict(zip(("Name", "Value"), line.replace("：", ":").split(":", 1))) if ":" in line.replace("：", ":")
                     else {"Name": "", "Value": line} for line in lines]
            return self.reply(200, {"Response": {"TotalPDFCount": 1, "RequestId": request_id, "MixedInvoiceItems": [{
                "Code": "OK", "Type": 15, "TypeDescription": "其他发票", "Page": 1, "SubType": "OtherInvoice",
                "SingleInvoiceInfos": {"OtherInvoice": {"Title": lines[0] if lines else "",
                                                        "OtherInvoiceListItems": items}}}]}})
        if action == "VatInvoiceVerifyNew":
            with open(os.path.join(HERE, "invoices.json"), encoding="utf-8") as f:
                invoice = next((i for i in json.load(f) if i["Number"] == p.get("InvoiceNo")), None)
            if invoice is None:
                return self.tc_error("FailedOperation.InvoiceNotFound", "发票不存在", request_id)
            return self.reply(200, {"Response": {"Invoice": invoice, "RequestId": request_id}})
        self.tc_error("InvalidAction", "接口不存在", request_id)

    def tc_error(self, code, message, request_id):
        self.reply(200, {"Response": {"Error": {"Code": code, "Message": message}, "RequestId": request_id}})

    # ---------- plain HTTP: EIC and the sample files ----------
    def plain(self):
        if self.command == "GET" and self.route.startswith("/mailbox/"):
            path = os.path.normpath(os.path.join(MAILBOX, self.route[len("/mailbox/"):]))
            if not path.startswith(MAILBOX + os.sep) or not os.path.isfile(path):
                return self.reply(404, {"message": "文件不存在"})
            with open(path, "rb") as f:
                return self.reply(200, f.read(), content_type(path))
        if self.command != "POST":
            return self.reply(405, {"success": False, "code": 405, "message": "只支持POST"})
        try:
            body = json.loads(self.body)
        except ValueError:
            return self.reply(400, {"success": False, "code": 400, "message": "请求报文不是合法的JSON"})
        form_id = new_id("EIC")
        EIC_FORMS[form_id] = body
        self.reply(200, {"success": True, "code": 200, "message": "报销单创建成功", "data": {"id": form_id}})


def credential(authorization):
    """The key id in an Authorization header signed by an Aliyun or Tencent SDK, or None."""
    found = re.search(r"Credential=([^,/\s]+)", authorization or "")
    return found and found.group(1)


def content_type(name):
    ext = name.rsplit(".", 1)[-1].lower()
    return {"pdf": "application/pdf", "zip": "application/zip", "rar": "application/x-rar-compressed",
            "json": "application/json"}.get(ext, "application/octet-stream")


def main():
    cert, key = make_certificate()
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    server.daemon_threads = True
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(cert, key)
    if len(sys.argv) == 1:
        print("stub listening on 127.0.0.1:%d" % PORT, flush=True)
        server.serve_forever()
        return 0
    threading.Thread(target=server.serve_forever, daemon=True).start()
    try:
        return subprocess.call(sys.argv[1:])
    finally:
        server.shutdown()


if __name__ == "__main__":
    sys.exit(main())
