package com.velnemex.taste;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import run.Screens;

/** A handler on the main looper, as the screens give the app's classes, keeping each message sent to it. */
class Received extends Handler {

	final List<Message> messages = new ArrayList<Message>();

	Received() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// The message is copied because the looper recycles the original once handleMessage
		// returns.
		messages.add(Message.obtain(msg));
	}

	/** The first message of this kind, waited for up to ms; null when none comes. */
	Message await(int what, long ms) {
		// A one-element array, so the lambda can hand the match out.
		Message[] found = new Message[1];
		Screens.waitFor(() -> {
			// Messages are searched in arrival order, so the earliest of the kind wins.
			for (Message m : messages) {
				if (m.what == what) {
					found[0] = m;
					return true;
				}
			}
			return false;
		}, ms);
		return found[0];
	}
}
