package cn.dalridex.safewatch.activity;

class PopMessageActivity$2 implements Runnable {
	PopMessageActivity activity;
	private boolean isInCallMode;
	private RuntimeException error;

	@Override
	public void run() {
		// error must be set before this runs; a null error throws here.
		if (this.isInCallMode) {
			this.activity.logger.error("startRecording()",
					"MODE_IN_CALL:" + this.error.getMessage());
		} else {
			this.activity.logger.error("startRecording()",
					"INTERNAL_ERROR:" + this.error.getMessage());
			// A zero-length file after an internal error is deleted so it is not kept as a
			// recording.
			if ((this.activity.voiceFile.exists()) && (this.activity.voiceFile.length() == 0L)) {
				this.activity.isRecording = false;
				this.activity.logger.error("startRecording()", "程序内部出错，录音文件大小为0!");
				if (this.activity.voiceFile.delete()) {
					this.activity.logger.error("startRecording()", "录音文件删除成功!");
				} else {
					this.activity.logger.error("startRecording()", "录音文件删除失败!");
				}
			}
		}
		// Stops recording on both paths.
		this.activity.stopRecording();
	}
}
