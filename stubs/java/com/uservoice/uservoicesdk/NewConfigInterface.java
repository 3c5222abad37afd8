package com.uservoice.uservoicesdk;

/**
 * Stand-in for the UserVoice feedback SDK's configuration base class (no registry serves the
 * SDK). Only what the app's UserVoiceConfig overrides: the help portal's topic, forum and catalog,
 * the colour, and the bug report's attachment.
 */
public abstract class NewConfigInterface {

    public abstract int getTopicID();

    public abstract int getForumID();

    public abstract int getPrimaryColor();

    public abstract String getAppCatalogName();

    public abstract String getAttachmentPath();
}
