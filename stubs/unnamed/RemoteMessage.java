// Stand-in for the push-messaging library's message class, whose AAR Maven leaves off the class
// path: a message kept as its bundle, with the data entries, the message id and the notification
// read from the bundle's keys.
package unnamed;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class RemoteMessage {
    public final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data entries: string entries whose keys are not headers. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The message id. */
    public String getMessageId() {
        // Reads only google.message_id; Firebase's RemoteMessage falls back to the message_id key.
        return bundle.getString("google.message_id");
    }

    /** The notification, from the gcm.n.* keys, or null when there is none. */
    public Notification getNotification() {
        // Any gcm.n. key makes a notification here; Firebase requires gcm.n.e set to 1.
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.")) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    public static final class Notification {
        public final String title, titleLocKey, body, bodyLocKey, icon, imageUrl, sound, tag, color, clickAction, channelId, ticker;
        public final String[] titleLocArgs, bodyLocArgs;
        public final Uri link;
        public final Integer notificationPriority, visibility, notificationCount;

        Notification(Bundle bundle) {
            title = bundle.getString("gcm.n.title");
            titleLocKey = bundle.getString("gcm.n.title_loc_key");
            titleLocArgs = array(bundle.getString("gcm.n.title_loc_args"));
            body = bundle.getString("gcm.n.body");
            bodyLocKey = bundle.getString("gcm.n.body_loc_key");
            bodyLocArgs = array(bundle.getString("gcm.n.body_loc_args"));
            icon = bundle.getString("gcm.n.icon");
            // Kept as a string, while Firebase's getImageUrl returns a Uri.
            imageUrl = bundle.getString("gcm.n.image");
            sound = bundle.getString("gcm.n.sound");
            tag = bundle.getString("gcm.n.tag");
            color = bundle.getString("gcm.n.color");
            clickAction = bundle.getString("gcm.n.click_action");
            channelId = bundle.getString("gcm.n.android_channel_id");
            // Only gcm.n.link is read; Firebase prefers gcm.n.link_android when it is set.
            String linkValue = bundle.getString("gcm.n.link");
            link = linkValue != null ? Uri.parse(linkValue) : null;
            ticker = bundle.getString("gcm.n.ticker");
            notificationPriority = integer(bundle.getString("gcm.n.notification_priority"));
            visibility = integer(bundle.getString("gcm.n.visibility"));
            notificationCount = integer(bundle.getString("gcm.n.notification_count"));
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
