/*
 * Implements Listener without declaring any members, so it adds no behaviour of its own.
 */
package com.welnotix.common.task;

import com.welnotix.task.Listener;

public class DefaultTaskListener implements Listener {
}
