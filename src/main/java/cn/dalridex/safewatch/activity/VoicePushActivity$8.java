package cn.dalridex.safewatch.activity;

import cn.dalridex.safewatch.config.ManbuConfig;

class VoicePushActivity$8 implements Runnable {
	VoicePushActivity activity;
	@Override
	public void run() {
		// The temporary file's size is sampled twice, 200 ms apart.
		long recordLength = activity.tempRecordFile.length();
		try{
			//睡眠短暂时间，以便测试时，短暂等待开启录音权限
			Thread.sleep(200);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally{
			long recordLengthChanged = activity.tempRecordFile.length();
			// A size that is non-zero and did not change counts as permission granted. A size that
			// is zero or still growing counts as denied. Any other case keeps the earlier value.
			if(recordLength==recordLengthChanged && recordLengthChanged>0){
				activity.hasRecordPermission = true;
				activity.isRecording = true;
				activity.logger.info("test()", "获取到录音权限，开始录音...");
				activity.backClickListener.onClick(activity.recordButton);
			}
			else if(recordLengthChanged==0 || recordLengthChanged>recordLength){
				activity.hasRecordPermission = false;
				activity.isRecording = false;
			}
			
			activity.logger.info("test()", "hasGetRecordVoicePermissionAllow="+String.valueOf(activity.hasRecordPermission));
			// The probe file is locked and deleted after each test. The result is saved under
			// "hasGetRecordVoicePermissionAllow".
			activity.tempRecordFile.setWritable(false,true);
	    	activity.tempRecordFile.delete();
	    	
	    	ManbuConfig.putInConfig(activity.context, "hasGetRecordVoicePermissionAllow", activity.hasRecordPermission);
		}
	}
}
