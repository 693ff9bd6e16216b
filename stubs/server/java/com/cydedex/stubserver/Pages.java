/*
 * Replacement server (stand-in for the vendor's HTTP servers): the web pages the app opens
 * (/application/... under the web host, the payment pages, the store's /shop pages and the help
 * page /app/support) and the app store's page of the app (/store/apps/details): plain pages that say
 * what they are, whose account they show and which carry the tokenid. Cloud pages list the
 * account's devices and their plans; payment and store pages take no payment; the app store's page
 * gives the "Current Version" that the version check (/app/check) answers.
 */
package com.cydedex.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

final class Pages {
    private Pages() {
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static StubServer.Raw page(StubServer server, Req r) {
        String path = r.path;
        String title = path.replaceFirst("^/application/", "").replaceFirst("\\.html?$", "").replace('/', ' ').trim();
        if (title.isEmpty()) {
            title = path;
        }
        String token = r.str("tokenid", "");
        JSONObject u = server.store.userByToken(token);
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(title))
                .append("</title></head><body><h1>").append(esc(title)).append("</h1>");
        b.append("<p>Page: ").append(esc(path)).append("</p>");
        b.append("<p>Account: ").append(u == null ? "not signed in (session invalid)"
                : esc(u.optString("email").isEmpty() ? AccountRoutes.displayPhone(u) : u.optString("email"))).append("</p>");
        b.append("<p id=\"token\">tokenid=").append(esc(token)).append("</p>");
        for (Map.Entry<String, java.util.List<String>> e : r.params.entrySet()) {
            if (!e.getKey().equals("tokenid")) {
                b.append("<p>").append(esc(e.getKey())).append(" = ").append(esc(String.join(", ", e.getValue()))).append("</p>");
            }
        }
        if (path.equals("/manage") || path.equals("/checkout") || path.startsWith("/shop")) {
            b.append("<p>No payment can be made here: every order stays unpaid.</p>");
        } else if (path.equals("/store/apps/details")) {
            b.append("<div><span>Current Version</span><span>")
                    .append(esc(((JSONObject) server.misc.appCheck(r)).optJSONObject("data").optString("version_name")))
                    .append("</span></div>");
        } else if (path.startsWith("/application/cloud/") && u != null) {
            b.append("<table><tr><th>device</th><th>plan</th><th>until</th></tr>");
            for (JSONObject d : server.devices.devicesOf(u)) {
                JSONObject p = server.media.plan(d.optString("physical_id"));
                int status = server.media.planStatus(p);
                String[] names = {"not subscribed", "free trial", "free trial over", "bought", "subscribed",
                        "subscription cancelled", "payment failed", "ended"};
                b.append("<tr><td>").append(esc(d.optString("device_name"))).append(" (")
                        .append(esc(d.optString("physical_id"))).append(")</td><td>")
                        .append(status < names.length ? names[status] : String.valueOf(status)).append("</td><td>")
                        .append(p == null ? "" : MediaRoutes.utc("yyyy-MM-dd HH:mm", p.optLong("end_time")) + " UTC")
                        .append("</td></tr>");
            }
            b.append("</table><p>Plans beyond the free trial need a payment, which cannot be made here.</p>");
        }
        b.append("</body></html>");
        return new StubServer.Raw(200, "text/html; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }
}
