// Stand-in for the push-messaging library's message class: a message kept as its bundle, with
// the data entries, the message id and the notification read from the bundle's keys.
package unnamed;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class v30 {
    public final Bundle f;

    public v30(Bundle bundle) {
        f = bundle;
    }

    /** The data entries: string entries whose keys are not headers. */
    public Map<String, String> a() {
        Map<String, String> data = new HashMap<>();
        for (String key : f.keySet()) {
            Object value = f.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The message id. */
    public String b() {
        return f.getString("google.message_id");
    }

    /** The notification, from the gcm.n.* keys, or null when there is none. */
    public Notification c() {
        for (String key : f.keySet()) {
            if (key.startsWith("gcm.n.")) {
                return new Notification(f);
            }
        }
        return null;
    }

    public static final class Notification {
        public final String a, b, d, e, g, h, i, j, k, l, m, o;
        public final String[] c, f;
        public final Uri n;
        public final Integer p, q, r;

        Notification(Bundle bundle) {
            a = bundle.getString("gcm.n.title");
            b = bundle.getString("gcm.n.title_loc_key");
            c = array(bundle.getString("gcm.n.title_loc_args"));
            d = bundle.getString("gcm.n.body");
            e = bundle.getString("gcm.n.body_loc_key");
            f = array(bundle.getString("gcm.n.body_loc_args"));
            g = bundle.getString("gcm.n.icon");
            h = bundle.getString("gcm.n.image");
            i = bundle.getString("gcm.n.sound");
            j = bundle.getString("gcm.n.tag");
            k = bundle.getString("gcm.n.color");
            l = bundle.getString("gcm.n.click_action");
            m = bundle.getString("gcm.n.android_channel_id");
            String link = bundle.getString("gcm.n.link");
            n = link != null ? Uri.parse(link) : null;
            o = bundle.getString("gcm.n.ticker");
            p = integer(bundle.getString("gcm.n.notification_priority"));
            q = integer(bundle.getString("gcm.n.visibility"));
            r = integer(bundle.getString("gcm.n.notification_count"));
        }

        private static String[] array(String json) {
            if (json == null) {
                return null;
            }
            try {
                JSONArray values = new JSONArray(json);
                String[] array = new String[values.length()];
                for (int index = 0; index < array.length; index++) {
                    array[index] = values.optString(index);
                }
                return array;
            } catch (JSONException e) {
                return null;
            }
        }

        private static Integer integer(String value) {
            try {
                return value != null ? Integer.valueOf(value) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
