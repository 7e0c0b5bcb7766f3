/*
 * Keeps a shared in-memory list of attachment-upload tasks in step with the database and runs one
 * upload per instance on a worker thread. add and del write the database first and then update the
 * list, and both are synchronized on the class and on the list. getUpload merges the stored tasks
 * for a parent URI with the list. A stored task that is still marked uploading but is not in
 * memory is marked failed. run performs the upload, then either deletes the task or saves its
 * state, and reports the result to the task's handler.
 */
package com.syterix.aqua;

import android.text.TextUtils;

import com.syterix.aqua.object.aquaObject;
import com.syterix.aqua.object.aquaObjectHaveAttachment;
import com.syterix.mylibbase.handler.WeakHandler;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibxhr.XHResult;

import java.util.ArrayList;

public class AquaObjectHaveAttachmentService extends MyRunnable {
	/**
	 * In-memory registry of attachment-upload tasks, matched by objectName plus parentURI; add
	 * keeps at most one entry per pair, and every access happens inside a synchronized block on
	 * this list.
	 */
	private static final ArrayList<aquaObjectHaveAttachment> uploadList = new ArrayList<aquaObjectHaveAttachment>();

	/**
	 * Bundle handed to MyRunnable and read back from this.obj in run: the object to upload, the
	 * callback for upload progress and the handler that gets the final result message.
	 */
	public static class Task {
		public WeakHandler whandler;
		public aquaObjectHaveAttachment obj;
		public ProgressCallBack<aquaObject> uploadProgressCallBack;
	}

	public AquaObjectHaveAttachmentService(Task task) {
		super(task);
	}

	/**
	 * Deletes the stored task before touching the list. The matching list entry is removed even
	 * when the database delete reports failure, and only the database result is returned.
	 */
	public static synchronized boolean delAquaObjectHaveAttachment(String userName,aquaObjectHaveAttachment obj)
	{
		if (obj == null || TextUtils.isEmpty(obj.parentURI)||TextUtils.isEmpty(obj.objectName))
		{
			return false;
		}
		boolean bdeleteDatabase = true;
		synchronized (uploadList) {
			// A null user name is passed to the database as an empty string, so tasks saved
			// without a user are found the same way.
			String user = userName;
			if (user == null) {
				user = "";
			}
			bdeleteDatabase = aqua.databaseEx.deleteCreateHaveAttachmentObjectTask(obj, user);
			// Only the first entry with the same objectName and parentURI is removed, which
			// matches add keeping one per pair.
			for (int i = 0; i < uploadList.size(); i++) {
				if (uploadList.get(i).objectName.contentEquals(obj.objectName)
						&& uploadList.get(i).parentURI.contentEquals(obj.parentURI)) {
					uploadList.remove(i);
					break;
				}
			}
		}
		return bdeleteDatabase;
	}
	public static synchronized boolean addAquaObjectHaveAttachment(String userName,aquaObjectHaveAttachment obj)
	{
		// Only tasks whose status is UPLOAD_STATUS_UPLOADING are accepted, so a paused or failed
		// task cannot be registered here.
		if (obj == null || TextUtils.isEmpty(obj.parentURI)||TextUtils.isEmpty(obj.objectName)||obj.uploadStatus != aquaObject.UPLOAD_STATUS_UPLOADING)
		{
			return false;
		}
		boolean bsaved = true;
		synchronized (uploadList) {
			String user = userName;
			if (user == null) {
				user = "";
			}
			bsaved = aqua.databaseEx.updateCreateHaveAttachmentObjectTask(obj, user);
			// The list changes only after the database update succeeds, so a failed save leaves
			// memory untouched.
			if (bsaved)
			{
				// replace any existing entry for the same object
				for (int i = 0; i < uploadList.size(); i++) {
					if (uploadList.get(i).objectName.contentEquals(obj.objectName)
							&& uploadList.get(i).parentURI.contentEquals(obj.parentURI)) {
						uploadList.remove(i);
						break;
					}
				}
				uploadList.add(obj);
			}
		}
		return bsaved;
	}

	/**
	 * Returns an empty list when aquaObj is null or parentURI is empty.
	 */
	public static synchronized ArrayList<aquaObjectHaveAttachment> getUploadAquaObjectHaveAttachment(aqua aquaObj,String parentURI){
		ArrayList<aquaObjectHaveAttachment> ret = new ArrayList<aquaObjectHaveAttachment>();
		if (aquaObj == null || TextUtils.isEmpty(parentURI))
		{
			return ret;
		}
		synchronized (uploadList) {
			ArrayList<aquaObjectHaveAttachment> tmpObj = aqua.databaseEx.getCreateAquaObjectHaveAttachmentTask(aquaObj,parentURI);
			boolean bfinded = false;
			for(int i = 0;i<tmpObj.size();i++)
			{
				bfinded = false;
				for (int j = 0; j < uploadList.size(); j++) {
					if (uploadList.get(j).objectName.contentEquals(tmpObj.get(i).objectName)
							&& uploadList.get(j).parentURI.contentEquals(tmpObj.get(i).parentURI)) {
						bfinded = true;
						// The in-memory instance is returned instead of the database copy, so
						// callers see the live state of an upload that is running.
						ret.add(uploadList.get(j));
						break;
					}
				}
				if (!bfinded)
				{
					// a task still marked as uploading from the database is treated as paused
					if (tmpObj.get(i).uploadStatus == aquaObject.UPLOAD_STATUS_UPLOADING)
					{
						tmpObj.get(i).uploadStatus = aquaObject.UPLOAD_STATUS_FAILED;
					}
					// Registering the database copy means later calls return this same instance.
					uploadList.add(tmpObj.get(i));
					ret.add(tmpObj.get(i));
				}
			}
			tmpObj.clear();
		}
		return ret;
	}
	
	public void run() {
		Task task = (AquaObjectHaveAttachmentService.Task) this.obj;
		// A paused task is skipped completely, and no message is sent to the handler.
		if (task != null && task.obj != null && task.obj.uploadIsPause == false) {
			XHResult result = task.obj.uploadInThread(aquaObject.OPTION_CREATE, task.uploadProgressCallBack);
			if (result.isSuccess()) {
				// Success removes the task from both the database and the list.
				AquaObjectHaveAttachmentService.delAquaObjectHaveAttachment(task.obj.mAqua.mUserName, task.obj);
			}else{
				// Failure saves the object's current state so the task can be listed and retried
				// later.
				aqua.databaseEx.updateCreateHaveAttachmentObjectTask(task.obj, task.obj.mAqua.mUserName);
			}
			task.whandler.sendMessage(result.toMessage());
		}
	}
}
