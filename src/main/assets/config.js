// The pages' API base (the stand-in is stubs/server/ApiServer.java), and the pages' shared helpers.
var API_URL = "http://localhost:8765/";

// Posts fields as a form to api.php?mod=…&extra=…; done gets the parsed answer, or null when the call fails.
function api(mod, extra, fields, done) {
    fetch(API_URL + "api.php?mod=" + mod + "&extra=" + extra, {method: "POST", body: new URLSearchParams(fields)})
        .then(function (r) { return r.json(); })
        .then(done, function () { done(null); });
}

function $(id) {
    return document.getElementById(id);
}

function el(tag, parent, text) {
    var e = parent.appendChild(document.createElement(tag));
    if (text != null) e.textContent = text;
    return e;
}

// The page's fixed texts are Traditional; data-s holds the Simplified one.
function tr(traditional, simplified) {
    return param.getLang() == "zh_cn" ? simplified : traditional;
}

function localize() {
    document.querySelectorAll("[data-s]").forEach(function (e) {
        e.textContent = tr(e.textContent, e.getAttribute("data-s"));
    });
}

function date(seconds) {
    var d = new Date(seconds * 1000), p = function (n) { return ("0" + n).slice(-2); };
    return d.getFullYear() + "-" + p(d.getMonth() + 1) + "-" + p(d.getDate()) + " " + p(d.getHours()) + ":" + p(d.getMinutes());
}

function tell(r) {
    param.showToast(r ? r.info : tr("網絡異常", "网络异常"));
}
