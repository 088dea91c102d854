/*
 * Multipart upload body that keeps the progress listener passed at construction; parts are added
 * through the inherited MultipartEntity methods.
 */
package cn.dalridex.safewatch.database;

import org.apache.http.entity.mime.MultipartEntity;

/** 上传推送消息（文件和文字）的 multipart 请求体 **/
public class MultipartRequest extends MultipartEntity {
	/** 进度监听；总大小由调用方在添加完各部分后告知 **/
	private final ProgressListener listener;

	public MultipartRequest(ProgressListener listener) {
		super();
		this.listener = listener;
	}
}
