/*
 * Four values naming the clan setting that a pending chat input is for.
 */
package org.zalnovel.clanAscend.listeners;

public enum PendingChatAction {
    SET_DESCRIPTION,
    SET_MAX_MEMBERS,
    SET_TAG,
    SET_NAME
}
