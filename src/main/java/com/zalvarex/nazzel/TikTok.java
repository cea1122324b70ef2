/*
 * Fetches a video page, takes the JSON embedded after a rehydration marker, and walks it to a
 * playable video URL and its caption. resolve throws IOException when the page structure is
 * missing and Blocked when the page reports a nonzero status, with a message chosen from that
 * status. exists makes a light oEmbed request and treats any failure as the video being present.
 */
package com.zalvarex.nazzel;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * تحليل رابط فيديو تيك توك من بيانات __UNIVERSAL_DATA_FOR_REHYDRATION__ في الصفحة.
 */
public class TikTok {

    /**
     * Result of resolve; title falls back to "tiktok" when the caption field is absent.
     */
    public static class Media {
        public String videoUrl;
        public String title = "tiktok";
    }

    /** رسالة واضحة لما تيك توك يرفض يدّي بيانات الفيديو (محذوف/مسجّل خاص/محجوب إقليمياً). */
    public static class Blocked extends Exception {
        public final int statusCode;
        public final String statusMsg;
        Blocked(int code, String msg) {
            super(explain(code, msg));
            statusCode = code;
            statusMsg = msg;
        }
        /**
         * cross_border_violation is checked before the code, so it wins even with code 10204. Any
         * other pair gives generic text, e.g. code 5 with an empty message shows only the code.
         */
        private static String explain(int code, String msg) {
            if (msg == null) msg = "";
            if ("cross_border_violation".equals(msg)) {
                return "تيك توك بيقول إن الفيديو ده محجوب في البلد اللي انت فيها (cross_border_violation). ده من تيك توك نفسه، مش من التطبيق.";
            }
            if (code == 10204 || "item_not_found".equals(msg)) {
                return "تيك توك بيقول إن الفيديو ده مش موجود أو محذوف.";
            }
            return "تيك توك رفض يعطي بيانات الفيديو (كود " + code + (msg.isEmpty() ? "" : "، " + msg) + ").";
        }
    }

    public static Media resolve(String pageUrl) throws Exception {
        String html = Http.get(pageUrl);
        String key = "__UNIVERSAL_DATA_FOR_REHYDRATION__";
        int idx = html.indexOf(key);
        if (idx < 0) throw new IOException("تيك توك ما رجّعش بيانات الفيديو. جرّب تاني بعد شوية.");
        // The JSON starts after the '>' that closes the script's opening tag and runs to the next
        // closing script tag. If '>' is missing, start is -1 and the end search runs from the
        // beginning, which the check below rejects.
        int start = html.indexOf('>', idx);
        int end = html.indexOf("</script>", start);
        if (start < 0 || end < 0) throw new IOException("تعذر قراءة بيانات صفحة تيك توك.");
        // Skips the '>' itself, e.g. for ">{"a":1}</script>" the substring is just {"a":1}.
        start++;
        String json = html.substring(start, end);
        JSONObject root = new JSONObject(json);
        JSONObject scope = root.optJSONObject("__DEFAULT_SCOPE__");
        if (scope == null) throw new IOException("تعذر قراءة بيانات صفحة تيك توك.");
        JSONObject detail = scope.optJSONObject("webapp.video-detail");
        if (detail == null) throw new IOException("تيك توك ما رجّعش تفاصيل الفيديو (يمكن الفيديو محذوف أو الحساب خاص).");

        // Zero or a missing statusCode means the data is usable; any other value becomes Blocked
        // carrying the code and message.
        int statusCode = detail.optInt("statusCode", 0);
        if (statusCode != 0) {
            throw new Blocked(statusCode, detail.optString("statusMsg", ""));
        }

        JSONObject item = detail.optJSONObject("itemInfo");
        if (item == null) throw new IOException("مفيش بيانات للفيديو.");
        // Video fields may sit under itemStruct; when it is absent, itemInfo itself is searched.
        JSONObject itemStruct = item.optJSONObject("itemStruct");
        if (itemStruct != null) item = itemStruct;

        Media m = new Media();
        m.title = item.optString("desc", "tiktok");
        JSONObject video = item.optJSONObject("video");
        if (video == null) throw new IOException("مفيش فيديو في الصفحة.");

        // playAddr أو downloadAddr، وإلا أول رابط في bitrateInfo
        String url = video.optString("playAddr", "");
        if (url == null || url.isEmpty()) url = video.optString("downloadAddr", "");
        // Last fallback is the first bitrateInfo entry, its PlayAddr, and the first UrlList item.
        // Any missing level leaves url empty and ends in the error below.
        if (url == null || url.isEmpty()) {
            JSONArray bit = video.optJSONArray("bitrateInfo");
            if (bit != null && bit.length() > 0) {
                JSONObject b0 = bit.optJSONObject(0);
                if (b0 != null) {
                    JSONObject pa = b0.optJSONObject("PlayAddr");
                    if (pa != null) {
                        JSONArray list = pa.optJSONArray("UrlList");
                        if (list != null && list.length() > 0) url = list.optString(0, "");
                    }
                }
            }
        }
        if (url == null || url.isEmpty()) throw new IOException("مش لاقي رابط الفيديو في صفحة تيك توك.");
        m.videoUrl = url;
        return m;
    }

    /** بيتأكد من وجود الفيديو بسرعة عن طريق oEmbed بدون ما يحمّل الصفحة كلها. */
    public static boolean exists(String pageUrl) {
        try {
            // تحقق خفيف: لو الرابط بيفتح صفحة فيديو صالحة.
            String json = Http.get("https://www.tiktok.com/oembed?url=" + URLEncoder.encode(pageUrl, "UTF-8"));
            // Counts the video as present only if the reply contains a "type" key. The catch
            // treats network or encoding errors as present, so a failed check never reports the
            // video missing.
            return json != null && json.contains("\"type\"");
        } catch (Throwable ignored) {
            // لو فشل الفحص الخفيف نعتبر الفيديو موجود.
            return true;
        }
    }
}
