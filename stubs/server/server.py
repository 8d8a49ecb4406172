#!/usr/bin/env python3
"""Stand-in for Piaolala's backend (the app's servers cannot be had): the JSON API at /mobile_new/hello,
the zipped data files and images under /app_data_cdn and /images, the update package, the offer pay page
and the push poll at /twpush/message. Standard library only; it starts from data.json beside it and keeps
its state in memory. /stand-in/reset, /stand-in/state (GET, or POST to merge keys) are for tests.

Usage: server.py [port]   (default 80, on 127.0.0.1)"""
import datetime
import email.utils
import hashlib
import io
import json
import os
import random
import sys
import threading
import time
import urllib.parse
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SALT = "HMAC_SALT_PLACEHOLDER"
API = "http://client.ticketservice.example"
CACHE = "http://cache.example"
lock = threading.Lock()
state = {}
modified = {}  # path -> (content digest, Last-Modified seconds)


def reset():
    global state
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        state = json.load(f)


def ok(**kw):
    return dict({"RESULTCODE": "0", "RESULTDESC": "成功"}, **kw)


def fail(desc):
    return {"RESULTCODE": "1", "RESULTDESC": desc}


def days():
    today = datetime.date.today()
    return today, today + datetime.timedelta(days=1)


# ---- catalogue: films, cinemas, showings, seats ----

def film(f):
    d = {k: v for k, v in f.items() if k != "SHOWING"}
    d["FILMPICURL"] = "%s/images/poster/%s.jpg" % (CACHE, f["FILMID"])
    return d


def films(showing):
    return [film(f) for f in state["films"] if f["SHOWING"] == showing]


def cinema(city, c):
    lat, lng = state["cities"][city]["center"]
    d = {k: v for k, v in c.items() if k not in ("OFFSET", "FEATS", "VOUCHERS", "HALLS")}
    d["CINEMAMAPX"] = "%.6f" % (lat + c["OFFSET"][0])
    d["CINEMAMAPY"] = "%.6f" % (lng + c["OFFSET"][1])
    d["CINEMAPRICE"] = min(state["prices"][h["TYPE"]][0] for h in c["HALLS"])
    d["FEATS"] = [dict(f, URL="%s/images/feat%d.jpg" % (CACHE, i)) for i, f in enumerate(state["feats"][:c["FEATS"]])]
    return d


def all_cinemas():
    for city, data in state["cities"].items():
        for area in data["areas"]:
            for c in area["CINEMAS"]:
                yield city, c


def find_cinema(code):
    for city, c in all_cinemas():
        if c["CINEMACODE"] == code:
            return city, c
    return None, None


def tickets(c):
    if not c["VOUCHERS"]:
        return []
    today, _ = days()
    return [{"COMMODITYID": "%s%s" % (v["KIND"], c["CINEMACODE"]), "COMMODITYNAME": v["COMMODITYNAME"],
             "COMMODITYPRICE": v["COMMODITYPRICE"], "COMMODITYMARKPRICE": v["COMMODITYMARKPRICE"],
             "VALIDDATEBEGIN": str(today), "VALIDDATEEND": str(today + datetime.timedelta(days=180)),
             "SERVICEPRICE": state["serviceprice"], "CINEMAID": c["CINEMACODE"]} for v in state["vouchers"]]


def streaks(c, f, day):
    out = []
    for i, t in enumerate(state["showtimes"]):
        hall = c["HALLS"][i % len(c["HALLS"])]
        sale, mark = state["prices"][hall["TYPE"]]
        num = "%s%s%s%s" % (day.strftime("%Y%m%d"), c["CINEMACODE"], f["FILMID"], t.replace(":", ""))
        out.append({"STREAKID": num, "SHOWNUM": num, "STREAKTYPE": "1" if c["CINEMASEATSTATUS"] == "1" else "0",
                    "STREAKPLAYTIME": t, "FILMTYPE": hall["TYPE"], "FILMLANGUAGE": f["FILMLANGUAGE"],
                    "SALEPRICE": sale, "MARKPRICE": mark, "CINEMAID": c["CINEMACODE"], "CINEMANAME": c["CINEMANAME"],
                    "HALLID": hall["HALLID"], "HALLNAME": hall["HALLNAME"], "FILMID": f["FILMID"],
                    "FILMNAME": f["FILMNAME"]})
    return out


def find_streak(streakid):
    for city, c in all_cinemas():
        for f in state["films"]:
            if f["SHOWING"] and streakid[8:16] == c["CINEMACODE"]:
                for day in days():
                    for s in streaks(c, f, day):
                        if s["STREAKID"] == streakid:
                            return s
    return None


def hall_seats(hall):
    """A hall of 8 rows of 10 seats with an aisle after the fifth: x is the grid row, y the grid column."""
    seats = []
    for row in range(1, 9):
        for col in range(1, 11):
            y = col if col <= 5 else col + 1
            seats.append({"x": str(row), "y": str(y), "c": str(row), "r": str(col),
                          "n": "%s%02d%02d" % (hall, row, col)})
    return {"MAXROW": "8", "MAXCOL": "11", "SEATS": seats}


def file_json(path):
    """The data file at /app_data_cdn/<path>, as a dict, or None."""
    name = path.rsplit("/", 1)[-1]
    if not name.endswith(".TXT.zip"):
        return None
    ids = name[:-len(".TXT.zip")].split("_")
    today, tomorrow = days()
    if path.startswith("Halls/") and len(ids) == 3:
        city, c = find_cinema(ids[1])
        if c is None or not any(h["HALLID"] == ids[2] for h in c["HALLS"]):
            return None
        return {"HALL": [dict(hall_seats(ids[2]), HALLID=ids[2])]}
    if not path.startswith("file/") or ids[0] not in state["cities"]:
        return None
    city = state["cities"][ids[0]]
    if ids[1:] == ["filmList"]:
        return {"FILMIN": films(True), "FILMWILL": films(False)}
    if ids[1:] == ["cinemaList"]:
        return {"DISTANCE": state["distance"],
                "AREALIST": [dict(a, CINEMAS=[cinema(ids[0], c) for c in a["CINEMAS"]]) for a in city["areas"]]}
    if len(ids) == 3 and ids[2] == "cinemaList":
        f = next((f for f in state["films"] if f["FILMID"] == ids[1] and f["SHOWING"]), None)
        if f is None:
            return None
        areas = [dict(a, CURRENTDATE=str(today), TOMODATE=str(tomorrow),
                      CINEMAS=[dict(cinema(ids[0], c), TODAYSTREAKS=streaks(c, f, today),
                                    TOMOSTREAKS=streaks(c, f, tomorrow), TICKETS=tickets(c)) for c in a["CINEMAS"]])
                 for a in city["areas"] if a["CINEMAS"]]
        return {"DISTANCE": state["distance"], "AREALIST": areas}
    if len(ids) == 3 and ids[2] == "planList":
        _, c = find_cinema(ids[1])
        if c is None:
            return None
        return {"CURRENTDATE": str(today), "TOMODATE": str(tomorrow), "TICKETS": tickets(c),
                "FILMS": [dict(film(f), TODAYSTREAKS=streaks(c, f, today), TOMOSTREAKS=streaks(c, f, tomorrow))
                          for f in state["films"] if f["SHOWING"]]}
    return None


def zipped(path, obj):
    text = json.dumps(obj, ensure_ascii=False).encode("utf-8")
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr(path.rsplit("/", 1)[-1][:-len(".zip")], text)
    digest = hashlib.md5(text).hexdigest()
    with lock:
        old = modified.get(path)
        if old is None or old[0] != digest:
            stamp = int(time.time())
            if old is not None and stamp <= old[1]:
                stamp = old[1] + 1
            modified[path] = (digest, stamp)
    return buf.getvalue(), email.utils.formatdate(modified[path][1], usegmt=True)


# ---- accounts and orders ----

def user_by(key, value):
    return next((u for u in state["users"] if value and u.get(key) == value), None)


def login_info(u):
    return {k: u.get(k, "") for k in ("USERID", "USERNAME", "MOBILE", "EMAIL")}


def new_id(prefix):
    return prefix + time.strftime("%Y%m%d%H%M%S") + "%04d" % random.randint(0, 9999)


def seats_for_sale(req):
    s = find_streak(req.get("SHOWNUM", ""))
    if s is None or s["CINEMAID"] != req.get("CINEMAID") or s["HALLID"] != req.get("HALLID"):
        return fail("场次不存在")
    sold = set(state["sold"].get(s["SHOWNUM"], []))
    return ok(SEATS=[{"SEATNO": x["n"]} for x in hall_seats(s["HALLID"])["SEATS"] if x["n"] not in sold])


def submit_order(req):
    user = user_by("USERID", req.get("USERID"))
    if user is None:
        return fail("请先登录")
    num = int(req.get("TICKETNUM") or 0)
    order = {"ORDERID": new_id(""), "USERID": user["USERID"], "MOBILEPHONE": req.get("MOBILENO", ""),
             "ORDERDATE": time.strftime("%Y-%m-%d %H:%M"), "ORDERNUM": str(num), "ORDERSTATE": "0", "VALIDCODE": "",
             "VALIDDAYS": "", "FILMTIME": "", "HALLNAME": "", "FILMNAME": "", "TICKETNAME": "", "SEATS": []}
    if req.get("ORDERDETAILSEAT") == "1":
        s = find_streak(req.get("STREAKID", ""))
        seats = [x.get("SEATNO") for x in (req.get("SEATLIST") or [])]
        if s is None or s["STREAKTYPE"] != "1":
            return fail("该场次不能在线选座")
        if not 0 < len(seats) == num <= 4:
            return fail("座位数量有误")
        layout = {x["n"]: x for x in hall_seats(s["HALLID"])["SEATS"]}
        sold = state["sold"].setdefault(s["SHOWNUM"], [])
        if any(n not in layout or n in sold for n in seats):
            return fail("所选座位已售出，请重新选座")
        sold.extend(seats)
        order.update(ORDERTYPE="0", CINEMANAME=s["CINEMANAME"], FILMNAME=s["FILMNAME"], HALLNAME=s["HALLNAME"],
                     FILMTIME="%s %s" % (s["SHOWNUM"][:8], s["STREAKPLAYTIME"]), TICKETNAME="电影票",
                     SEATS=[{"SEATRX": layout[n]["c"], "SEATRY": layout[n]["r"]} for n in seats],
                     PRICE=float(s["SALEPRICE"]) * num)
    elif req.get("ORDERDETAILSEAT") == "2":
        _, c = find_cinema(req.get("CINEMAID", ""))
        v = next((t for t in (tickets(c) if c else []) if t["COMMODITYID"] == req.get("COMMODITYID")), None)
        if v is None:
            return fail("兑换券不存在")
        if not 0 < num <= 4:
            return fail("兑换券数量有误")
        order.update(ORDERTYPE="1", CINEMANAME=c["CINEMANAME"], TICKETNAME=v["COMMODITYNAME"],
                     VALIDDAYS=v["VALIDDATEEND"], PRICE=float(v["COMMODITYPRICE"]) * num)
    else:
        return fail("订单类型有误")
    order["TOTALPRICE"] = "%g" % order["PRICE"]
    state["orders"].append(order)
    return ok(ORDERID=order["ORDERID"], SERVICEPRICE=state["serviceprice"], PREWAYS=state["preways"])


def find_order(orderid):
    return next((o for o in state["orders"] if o["ORDERID"] == orderid), None)


def coupon_of(code):
    return next((c for c in state["coupons"] if code and c["COUPON"] == code), None)


def paid(order):
    state["paidseq"] = state.get("paidseq", 0) + 1
    order["PAIDSEQ"] = state["paidseq"]
    order["ORDERSTATE"] = "1"
    order["VALIDCODE"] = "%08d" % random.randint(0, 99999999)


def pay_order(req):
    order = find_order(req.get("ORDERID"))
    if order is None or order["ORDERSTATE"] != "0":
        return fail("订单不存在或已支付")
    price = order["PRICE"]
    coupon = next((c for c in state["coupons"] if c["COUPONID"] == req.get("COUPON")), None)
    if coupon is not None:
        price = max(0.0, price - float(coupon["PRICE"]))
    way = req.get("PAYWAYID")
    if way == "105":
        return ok(URL='partner="YOUR_PARTNER_ID"&seller="YOUR_SELLER_ID"&out_trade_no="%s"&subject="票啦啦订单"'
                      '&total_fee="%.2f"&notify_url="%s/pay/notify"' % (order["ORDERID"], price, API))
    if way == "104":
        return ok(URL="<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"LanchPay.Req\">"
                      "<merchantOrderId>%s</merchantOrderId><merchantOrderAmt>%d</merchantOrderAmt></upomp>"
                      % (order["ORDERID"], round(price * 100)))
    if way == "107":
        card = next((c for c in state["cards"] if c["CUSTOMERID"] == req.get("CUSTOMERID")), None)
        if card is None or card["CUSTOMERPWD"] != req.get("CUSTOMERPWD"):
            return fail("会员卡号或密码错误")
        if float(card["CUSTOMERPRICE"]) < price:
            return fail("会员卡余额不足")
        card["CUSTOMERPRICE"] = "%g" % (float(card["CUSTOMERPRICE"]) - price)
        paid(order)
        return ok()
    way = next((p for p in state["preways"] if p["PRETYPE"] == "3" and p["PREPAYWAY"] == way), None)
    if way is not None and way["PREID"] == req.get("MARKETID"):
        return ok(URL="%s/pay/offer?order=%s" % (API, order["ORDERID"]))
    return fail("不支持的支付方式")


def op(req):
    code = req.get("OP")
    if code == "2011":
        v = state["version"]
        update = v["URL"] != "" and v["VERSIONINFO"] != req.get("VERSION")
        u = user_by("MOBILE", req.get("LOGINTAG")) or user_by("THRUSERID", req.get("THRUSERID"))
        return ok(IMGURL=state["imgurl"], VERSIONINFO=v["VERSIONINFO"], VERSIONCONTENT=v["VERSIONCONTENT"],
                  URL=v["URL"] if update else "", LOGININFO=login_info(u) if u else {})
    if code == "0701":
        v = state["version"]
        return ok(VERSIONINFO=v["VERSIONINFO"], VERSIONCONTENT=v["VERSIONCONTENT"], URL=v["URL"])
    if code == "1906":
        return ok(URL=state["imgurl"])
    if code == "1201":
        with open(os.path.join(HERE, "..", "..", "src", "main", "assets", "CityList.TXT"), encoding="gbk") as f:
            return dict(json.load(f), RESULTCODE="0")
    if code == "1101":
        return ok(FILMIN=films(True), FILMWILL=films(False))
    if code == "1302":
        u = user_by("MOBILE", req.get("LOGINTAG"))
        if u is None or u["PASSWORD"] != req.get("PASSWORD"):
            return fail("用户名或密码错误")
        return ok(LOGININFO=login_info(u))
    if code == "1310":
        mobile = req.get("MOBILENO", "")
        if user_by("MOBILE", mobile):
            return fail("该手机号已注册")
        state.setdefault("codes", {})[mobile] = "%06d" % random.randint(0, 999999)
        return ok(VERIFYCODE=state["codes"][mobile])
    if code == "1308":
        mobile = req.get("MOBILENO") or req.get("EMAIL", "")
        if user_by("MOBILE", mobile):
            return fail("该手机号已注册")
        if not 6 <= len(req.get("PASSWORD", "")) <= 16:
            return fail("密码长度应为6~16个字符")
        if req.get("VERIFYCODE") != state.get("codes", {}).get(mobile):
            return fail("请输入正确的验证码")
        u = {"USERID": str(10001 + len(state["users"])), "USERNAME": mobile, "MOBILE": mobile,
             "EMAIL": req.get("EMAIL", ""), "PASSWORD": req["PASSWORD"]}
        state["users"].append(u)
        return ok(REGISTERINFO=login_info(u))
    if code == "1309":
        u = user_by("MOBILE", req.get("LOGINTAG"))
        if u is None:
            return fail("该用户不存在")
        u["PASSWORD"] = "%06d" % random.randint(0, 999999)
        print("1309: new password of %s is %s (a text message would carry it)" % (u["MOBILE"], u["PASSWORD"]),
              flush=True)
        return ok()
    if code == "0304":
        u = user_by("USERID", req.get("USERID"))
        if u is None or u["PASSWORD"] != req.get("SPWD"):
            return fail("原密码错误")
        u["PASSWORD"] = req.get("NEWPWD", "")
        return ok()
    if code == "1801":
        u = user_by("THRUSERID", req.get("THRUSERID"))
        if u is None:
            if not req.get("THRUSERID"):
                return fail("第三方账号有误")
            u = {"USERID": str(10001 + len(state["users"])), "USERNAME": req.get("NIKNAME", ""), "MOBILE": "",
                 "EMAIL": "", "PASSWORD": "", "THRUSERID": req["THRUSERID"]}
            state["users"].append(u)
        return ok(LOGININFO=login_info(u))
    if code == "1402":
        mine = sorted((o for o in state["orders"] if o["USERID"] == req.get("USERID") and o["ORDERSTATE"] != "0"),
                      key=lambda o: -o["PAIDSEQ"])
        pager = req.get("PAGER") or {}
        no, size = int(pager.get("PAGE_NO", 1)), int(pager.get("PAGE_SIZE", 10))
        page = mine[(no - 1) * size:][:size]
        return ok(VOUCHERS=[{k: v for k, v in o.items() if k not in ("PRICE", "USERID", "PAIDSEQ")} for o in page],
                  PAGER={"PAGE_NO": no, "PAGE_SIZE": size, "TOTAL": len(mine)})
    if code == "1704":
        card = next((c for c in state["cards"] if c["CUSTOMERID"] == req.get("CUSTOMERID")), None)
        if card is None or card["CUSTOMERPWD"] != req.get("CUSTOMERPWD"):
            return fail("会员卡号或密码错误")
        return ok(CUSTOMERID=card["CUSTOMERID"], CUSTOMERPRICE=card["CUSTOMERPRICE"])
    if code == "0306":
        if not req.get("CONTENT"):
            return fail("反馈内容不能为空")
        state["feedback"].append({"USERID": req.get("USERID", ""), "CONTENT": req["CONTENT"]})
        return ok(RESULTDESC="感谢您的反馈，我们会尽快处理！")
    if code == "0603":
        return seats_for_sale(req)
    if code == "1904":
        return submit_order(req)
    if code == "1905":
        return pay_order(req)
    if code == "1803":
        order, coupon = find_order(req.get("ORDERID")), coupon_of(req.get("COUPON"))
        if order is None:
            return fail("订单不存在")
        if coupon is None or not any(p["PREID"] == req.get("MARKETID") for p in state["preways"]):
            return fail("优惠券无效")
        # what the coupon takes off this order: its value, at most the order's price
        return ok(COUPONID=coupon["COUPONID"], PRICE="%g" % min(float(coupon["PRICE"]), order["PRICE"]))
    if code == "1404":
        order, coupon = find_order(req.get("ORDERID")), coupon_of(req.get("COUPON"))
        if order is None or order["ORDERSTATE"] != "0":
            return fail("订单不存在或已支付")
        if coupon is None or float(coupon["PRICE"]) < order["PRICE"]:
            return fail("优惠券不足以支付该订单")
        paid(order)
        return ok()
    return fail("不支持的操作")


def hello(body):
    text = body.decode("utf-8")
    if not text.startswith("{"):
        digest, text = text[:32], text[32:]
        if hashlib.md5((text + SALT).encode("utf-8")).hexdigest() != digest.lower():
            return {"RESULTCODE": "9", "RESULTDESC": "签名错误"}
    try:
        req = json.loads(text)
    except ValueError:
        return {"RESULTCODE": "9", "RESULTDESC": "请求格式错误"}
    with lock:
        return op(req)


def push_poll(body):
    token = urllib.parse.parse_qs(body.decode("utf-8")).get("tokenid", [""])[0]
    with lock:
        for m in state["push"]:
            if token and token not in m.setdefault("delivered", []):
                m["delivered"].append(token)
                return {"title": m["title"], "content": json.dumps({"MSG": m["MSG"], "DESCRIPTION": m["DESCRIPTION"]},
                                                                   ensure_ascii=False)}
    return {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, data, ctype="application/json; charset=utf-8", headers=()):
        if isinstance(data, (dict, list)):
            data = json.dumps(data, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        path = urllib.parse.urlparse(self.path).path
        body = self.body()
        if path == "/mobile_new/hello":
            self.send(200, hello(body))
        elif path == "/twpush/message":
            self.send(200, push_poll(body))
        elif path == "/stand-in/reset":
            with lock:
                reset()
            self.send(200, {})
        elif path == "/stand-in/state":
            with lock:
                state.update(json.loads(body.decode("utf-8")))
            self.send(200, {})
        else:
            self.send(404, {})

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        query = urllib.parse.parse_qs(url.query)
        if url.path.startswith("/app_data_cdn/"):
            path = url.path[len("/app_data_cdn/"):]
            with lock:
                obj = file_json(path)
            if obj is None:
                return self.send(404, b"", "text/plain")
            data, stamp = zipped(path, obj)
            self.send(200, data, "application/zip", [("Last-Modified", stamp)])
        elif url.path.startswith("/images/"):
            with open(os.path.join(HERE, "picture.jpg"), "rb") as f:
                self.send(200, f.read(), "image/jpeg")
        elif url.path == "/apk/piaolala.apk":
            self.send(200, b"PK\x03\x04 piaolala update package " * 64, "application/vnd.android.package-archive")
        elif url.path in ("/pay/offer", "/pay/offer/paysuccess"):
            orderid = query.get("order", [""])[0]
            with lock:
                order = find_order(orderid)
                if order is not None and url.path.endswith("paysuccess") and order["ORDERSTATE"] == "0":
                    paid(order)
            if order is None:
                return self.send(404, "订单不存在".encode("utf-8"), "text/html; charset=utf-8")
            page = ('<html><body><h3>网银特惠支付</h3><p>订单 %s</p><a href="/pay/offer/paysuccess?order=%s">确认支付</a>'
                    '</body></html>' % (orderid, orderid)) if url.path == "/pay/offer" else \
                '<html><body><h3>支付成功</h3></body></html>'
            self.send(200, page.encode("utf-8"), "text/html; charset=utf-8")
        elif url.path == "/stand-in/state":
            with lock:
                self.send(200, state)
        else:
            self.send(404, b"", "text/plain")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))


if __name__ == "__main__":
    reset()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    ThreadingHTTPServer.allow_reuse_address = True
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
