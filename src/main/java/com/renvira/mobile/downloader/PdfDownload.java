/*
 * Adapts DownloadObject to PDF files, deciding whether a download needs content checks and
 * rejecting responses that look like text. resumeDownload treats a URI that starts with either
 * configured server address as trusted and marks it verified in advance; for any other URI it
 * registers a four-byte header check with the base class before resuming. validDownload is the
 * response-header hook: verified downloads pass, a PDF Content-Type passes, and one containing
 * "html" or starting with "text" sets status 401 and fails.
 */
package com.renvira.mobile.downloader;

import com.renvira.mobile.config.Settings;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfDownload extends DownloadObject
{
  /**
   * The expected leading bytes, handed to setHeaderCheck only for sources that are not trusted.
   */
  static byte[] _pdfHeader = new byte[] {0x25, 0x50, 0x44, 0x46};
  
  public PdfDownload(String uri, Listener listener, String fileName, long fileSize)
  {
    super(uri, listener, fileName, fileSize);
  }
  
  
  public void resumeDownload()
  {
    String main_server = Settings.Companion.getSyncServerAddress();
    String second_server = Settings.Companion.getServerAddress();
    // This is a prefix match on the URI; the method only ever sets pdfTrustDownload to true, never
    // back to false.
    if ((_downloadUri != null) && (_downloadUri.startsWith(main_server) || _downloadUri.startsWith(second_server))) pdfTrustDownload = true;
    
    if (pdfTrustDownload)
    {
      pdfVerified = true;
      notifyPdfVerified = true;
    }
    else 
    {
      setHeaderCheck(_pdfHeader);
    }
    
    super.resumeDownload();
  }
  
  
  protected boolean validDownload(Map<String, List<String>> headers)
  {
    if (pdfVerified) return true;
    
    // quick check response content type ("text/html")
    if (headers == null) return true;
    if (headers.size() == 0) return true;
    Iterator<String> keys = headers.keySet().iterator();
    while (keys.hasNext())
    {
      String key = keys.next();
      if (key == null) continue;
      List<String> values = headers.get(key);
      if (values == null) continue;
      for(String line : values)
      {
    if (line == null) continue;
         
    // The key comparison is case-sensitive, so only the exact spelling "Content-Type" is
    // inspected; missing or empty header maps, and types not matched here, are accepted.
    if (key.equals("Content-Type"))
       {
         if (line.equals("application/pdf")) return true;
         if (line.equals("application/x-pdf")) return true; 
         if (line.contains("html"))
            {
              statusCode = 401; // replace status code with error 401 (force error)
              return false;
            }
         if (line.startsWith("text"))
            {
              statusCode = 401; // replace status code with error 401 (force error)
              return false;
            }
       } // end of check for headers of interest
      } // end of each value of the header
    } // end of each headers

    return true;
  }
  
  /**
   * Copies every entry with a non-null key into the request through addHeader.
   */
  public void addHeaders(Map<String, String> request_headers)
  {
    // pdf request might have headers
    Iterator<String> keys = request_headers.keySet().iterator();
    while (keys.hasNext())
    {
      String key = keys.next();
      if (key == null) continue;
      addHeader(key, request_headers.get(key));
    }
  }
}
