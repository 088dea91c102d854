package cn.dalridex.safewatch.activity;

import cn.dalridex.safewatch.config.ManbuConfig;

class PopMessageActivity$1 implements Runnable {
	PopMessageActivity activity;

	@Override
	public void run() {
		// a non-empty file that stopped growing means recording is allowed
		long sizeBefore = this.activity.voiceFile.length();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long sizeAfter = this.activity.voiceFile.length();
		// If the file grew from a non-zero size, voicePermissionAllowed is left as it was.
		if ((sizeBefore == sizeAfter) && (sizeAfter > 0L)) {
			this.activity.voicePermissionAllowed = Boolean.valueOf(true);
			this.activity.isRecording = true;
		} else if ((sizeAfter == 0L) || (sizeAfter > sizeBefore)) {
			this.activity.voicePermissionAllowed = Boolean.valueOf(false);
			this.activity.isRecording = false;
		}
		// The probe file is always deleted, and the result is stored under
		// "hasGetRecordVoicePermissionAllow".
		this.activity.voiceFile.setWritable(false, true);
		this.activity.voiceFile.delete();
		ManbuConfig.putInConfig(this.activity.context,
				"hasGetRecordVoicePermissionAllow",
				this.activity.voicePermissionAllowed);
	}
}
