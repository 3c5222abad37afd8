/*
 * Reads and writes Message rows through Sugar ORM for the message center. The constructor runs
 * MessageMgrInit.init with the given context before any query, and getInstance keeps one shared
 * instance built from the first context it receives. Lists are capped at the 50 newest rows by
 * time, and addTestData fills the table with random sample messages.
 */
package com.teltario.push.messagemgr.db;

import android.content.Context;

import com.teltario.push.messagemgr.MessageMgrInit;
import com.teltario.push.messagemgr.bean.Message;
import com.orm.StringUtil;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class MessageCenterManager {

    private static MessageCenterManager defaultInstance;

    /**
     * Double-checked creation: only the first caller's context reaches the constructor, and
     * contexts passed later are ignored.
     */
    public static MessageCenterManager getInstance(Context context) {
        if (defaultInstance == null) {
            synchronized (MessageCenterManager.class) {
                if (defaultInstance == null) {
                    defaultInstance = new MessageCenterManager(context);
                }
            }
        }
        return defaultInstance;
    }

    public MessageCenterManager(Context context) {
        MessageMgrInit.init(context);
    }

    public Message getMessage(String id) {
        // Because MESSAGE_ID is unique there is at most one match, and an unknown id returns null
        // rather than throwing.
        List<Message> messages = Message.find(Message.class, "MESSAGE_ID = ?", id);
        if (messages.size() == 0) {
            return null;
        }
        return messages.get(0);
    }

    public List<Message> getAllMessages() {
        // There is no where clause, so every row qualifies, and ordering by time DESC with a limit
        // of 50 keeps the 50 most recent.
        return Message.find(Message.class, null, null, null, "time DESC", "50");
    }

    public List<Message> getAllMessages(String accountName) {
        // toSQLName turns packageName into the PACKAGE_NAME column, so this keeps rows whose
        // stored package name equals the given account name.
        return Message.find(Message.class, StringUtil.toSQLName("packageName") + " = ?", new String[]{accountName}, null, "time DESC", "50");
    }

    /**
     * A JSON intent description with a VIEW action, a web URL as data, and an empty class name,
     * package name and extras; every test message stores it.
     */
    private static final String sampleIntent = "{\"action\":\"android.intent.action.VIEW\",\"class_name\":\"\",\"data\":\"http:\\/\\/www.google.com\",\"extras\":{},\"package_name\":\"\"}";

    /**
     * Saves size new rows, or none when size is zero or negative, and each row gets a fresh random
     * UUID so message ids do not repeat in practice.
     */
    public void addTestData(Context context, int size) {
        for (int i = 0; i < size; i++) {
            Message message = new Message();
            message.setTime(new Date());
            message.setIntentString(sampleIntent);
            message.setNotificationType("announcement");
            message.setLargeIconUrl("drawable://" + context.getApplicationInfo().icon);
            message.setSmallIconResourceName("ic_push_notification_zenui");
            message.setTitle("This is test title" + new Random().nextInt(100));
            message.setMessage("This is test message" + new Random().nextInt(100));
            message.setMessageId(UUID.randomUUID().toString());
            // About half the test messages get a big image URL, so cases with and without one both
            // show up.
            if (new Random().nextBoolean()) {
                message.setBigImageUrl("http://i.imgur.com/KS8m3mh.jpg");
            }
            message.save();
        }
    }
}
