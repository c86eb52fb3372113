/*
 * Runs AudioCacheService by hand: the "intents" system property, "START" when unset, is split on
 * ';' and each entry becomes an AudioCache action whose following NAME=value words become extras
 * under the extra prefix. Each intent goes through Host.start, which settles all follow-up work,
 * and then only the broadcasts and notifications added since the previous intent are printed, so
 * each output block belongs to one intent.
 */
package com.valdador.cintarasul;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: Robolectric hosts AudioCacheService, which gets each intent of -Dintents in turn, as in
// mvn -q test -Dtest=Start -Dintents="DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3; SAVE_CACHE FILENAME=list"
// and each local broadcast and notification is printed.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host host = new Host();
        int printedBroadcasts = 0;
        int printedNotifications = 0;
        for (String text : System.getProperty("intents", "START").split(";")) {
            String[] words = text.trim().split("\\s+");
            Intent intent = new Intent("com.valdador.cintarasul.AudioCache.action." + words[0]);
            for (int i = 1; i < words.length; i++) {
                // The limit of 2 keeps any later '=' inside the value, as in a URL query; a word
                // with no '=' leaves extra[1] missing and throws.
                String[] extra = words[i].split("=", 2);
                String name = "com.valdador.cintarasul.extra." + extra[0];
                // Only the exact words "true" and "false" become boolean extras; every other
                // value, numbers included, stays a String.
                if (extra[1].equals("true") || extra[1].equals("false"))
                    intent.putExtra(name, Boolean.parseBoolean(extra[1]));
                else
                    intent.putExtra(name, extra[1]);
            }
            System.out.println("> " + intent.getAction());
            host.start(intent);
            // Starting from the count printed so far makes each intent print only the broadcasts
            // it caused.
            for (Intent broadcast : host.broadcasts.subList(printedBroadcasts, host.broadcasts.size())) {
                StringBuilder line = new StringBuilder(broadcast.getAction());
                Bundle extras = broadcast.getExtras();
                for (String key : extras.keySet())
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                System.out.println(line);
            }
            for (String notification : host.notifications.subList(printedNotifications, host.notifications.size()))
                System.out.println("notification " + notification);
            printedBroadcasts = host.broadcasts.size();
            printedNotifications = host.notifications.size();
        }
    }
}
