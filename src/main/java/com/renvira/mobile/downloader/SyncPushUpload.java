/*
 * Uploads one file to a given URL through a BinayUploader whose content type is set to
 * "application/pdf", and reports the result to the caller's DownloadObject.Listener. startUpload
 * goes straight to startUploadBinary, and _currentUploadListener relays the uploader's events.
 * Progress is forwarded unchanged; success becomes uploadFinished(""), which reports
 * downloadEnd(null, true); failure is passed on as downloadEnd with the uploader and false.
 */
package com.renvira.mobile.downloader;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.json.RCJSONObject;

import java.util.Vector;

public class SyncPushUpload
{
  
  public boolean binaryUpload = false;
  private BinayUploader _binaryUploader;
  
  private String _uploadPath;
  private String _uploadUrl;
  private String _uploadId;
  private RCJSONObject _uploadDict;
  private Vector<String> _fileHashes;
  private String _status = "";
  private String _currentUploadType;
  private String _currentUploadHash;
  private int _currentUpload = 0;
  public String requestedItemId, requestedCollId;
  
  DownloadObject.Listener _uploadListener;
  
  /**
   * Sits between the uploader and the caller: start and PDF-verify events are dropped, and only
   * progress and end events reach _uploadListener.
   */
  private DownloadObject.Listener _currentUploadListener = new DownloadObject.Listener() {
  @Override
  public void downloadStart(DownloadObject downloader, boolean a)
  {
  
  }
  
  
  @Override
  public void downloadProgress(DownloadObject download, long length, long maxLength, boolean indeterminite, long speed)
  {
    if (_uploadListener != null) _uploadListener.downloadProgress(download, length, maxLength, indeterminite, speed);
  }
  
  @Override
  public void downloadEnd(DownloadObject downloader, boolean ok)
  {
    if (ok) uploadFinished("");
    else {
      if (_uploadListener != null) _uploadListener.downloadEnd(downloader, false);
    }
  }
  
  @Override
  public void downloadPdfVerify(DownloadObject downloader, boolean success)
  {
  
  }
   };

   
  public SyncPushUpload(String upload_url, DownloadObject.Listener listener, String file_path, String upload_id)
  {
    _uploadPath = file_path;
    _uploadUrl = upload_url;
    _uploadListener = listener;
    _uploadId = upload_id;
  }


  public void startUpload()
  {
    
    startUploadBinary();
  }
  
  
  
  /**
   * A null or empty message counts as success; the object passed on here is always null, unlike
   * the failure path, which passes the uploader.
   */
  private void uploadFinished(String error_message)
  {
    boolean is_ok = false;
    if ((error_message == null) || (error_message.length() == 0)) is_ok = true;
    
    _uploadListener.downloadEnd(null, is_ok);
  
  }
  
  
  
  /**
   * Each call creates a new uploader, using MainActivity.main() as the context argument.
   */
  private void startUploadBinary()
  {
    _binaryUploader = new BinayUploader();
    _binaryUploader.content_type = "application/pdf"; // it is binary file, but file type is pdf
    _binaryUploader.performUpload(MainActivity.main(), _currentUploadListener, _uploadUrl, _uploadPath);
  }
}
