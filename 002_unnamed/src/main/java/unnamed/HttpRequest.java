/*
 * Performs one HTTP exchange as a task on a shared timer thread. send builds the request and
 * schedules it, then run gets a connection from the AppConfig request factory, sets headers,
 * writes any body, reads the status and response headers, and hands the response stream to the
 * handler's onEvent. A failure before delivery finishes leads to the handler's onMessage instead.
 * step tracks progress through these phases, and the finally block closes streams and connection
 * whatever happened.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class HttpRequest extends TimerTask
{
   /**
    * Builds an https request unless the address names its own scheme. Delay 0 schedules it at once, but it still waits behind
    * earlier tasks on the single timer thread.
    */
   public static HttpRequest send(String url,
                                  String[][] req_headers,
                                  byte[] raw_data,
                                  String t,
                                  ResponseHandler h)
   {
      HttpRequest ret;
      ret = new HttpRequest(url, req_headers, raw_data, t, h, true);
      timer.schedule(ret, 0);
      return ret;
   }
   
   private HttpRequest(String u,
                       String[][] hh,
                       byte[] d,
                       String t,
                       ResponseHandler h,
                       boolean secure)
   {
      this.url = u;
      this.headers = hh;
      this.body = d;
      this.tag = t;
      this.handler = h;
      this.secure = secure;
   }
   
   public final void run()
   {
      String scheme;
      
      if (!secure)
      {
         scheme = "http://";
      }
      else
      {
         scheme = "https://";
      }
      boolean error = false;
      try
      {
         // error is raised before any work and cleared only after delivery finishes, so a throw
         // anywhere in between reaches onMessage in the catch block.
         error = true;
         // step marks the phase: 1 for connection setup, 2 for headers, 3 for the body write, 4
         // for the status, 5 for response headers, 6 for delivery and 8 for done.
         step = 1;
         CellLocationRequest base;
         base = AppConfig.getInstance().getRequestFactory();
         // An address that names its own scheme (the JAD's CaptchaURL) keeps it.
         connection = base.configure((url.indexOf("://") != -1 ? "" : scheme) + url, this.body != null);
         url = null;
         step = 2;
         // Plain http bodies are sent as application/binary and https bodies as form-urlencoded.
         // Content-Length is the byte count, so a 12-byte body sends "12".
         if (this.body != null)
         {
            if (!secure)
            {
               connection.setHeader("Content-Type", "application/binary");
            }
            else
            {
               connection.setHeader("content-type",
                                    "application/x-www-form-urlencoded");
            }
            String length;
            length = Integer.toString(this.body.length);
            connection.setHeader("Content-Length", length);
         }
         // Caller headers are set after the defaults, taking each row as a name then a value, so
         // each row needs at least two entries. A null array adds none.
         final String[][] h = headers;
         if (h != null)
         {
            for (int k = 0; k < h.length; k++)
            {
               connection.setHeader(h[k][0], h[k][1]);
            }
         }
         step = 3;
         out = connection.openOutputStream();
         if (body != null)
         {
            out.write(body);
            body = null;
         }
         step = 4;
         responseCode = connection.getResponseCode();
         step = 5;
         
         int i = 0;
         // Header indices are read from 0 until getHeaderKey returns null. With three headers,
         // indices 0 to 2 are stored and index 3 ends the loop.
         while (true)
         {
            String key;
            key = connection.getHeaderKey(i);
            if (key == null)
            {
               break;
            }
            names.addElement(key);
            values.addElement(connection.getHeaderValue(i));
            i=i+1;
         }
         
         step = 6;
         in = connection.openInputStream();
         
         if (handler != null)
         {
            BodyReader body;
            body = new BodyReader(in);
            getStatus();
            
            try
            {
               // A RuntimeException from the handler is logged and still counts as success, so
               // onMessage is not called for it.
               handler.onEvent(tag, body);
            }
            catch (RuntimeException ex)
            {
               EventLog.recordError("HttpRequest caught "
                  + "exception from data handler"
                  , ex);
               ex.printStackTrace();
            }
         }
         else
         {
            Checker.discard(in);
         }
         error = false;
         step = 8;
      }
      catch (Throwable ot)
      {
         try
         {
            if (error)
            {
               getStatus();
               handler.onMessage(tag);
            }
         }
         catch (Throwable ignored)
         {
            ignored.printStackTrace();
         }
      }
      finally
      {
         closeStreams();
      }
   }

   private Object[] getStatus()
   {
      return new Object[]
      {
         new Integer(step),
         new Integer(responseCode),
         names,
         values
      };
   }
   /**
    * Input, output and connection are each closed in their own try, so one failing close does not
    * skip the rest. Nulling the fields makes a repeat call do nothing.
    */
   private void closeStreams()
   {
      if (in != null)
      {
         try
         {
            in.close();
         }
         catch (Throwable ignored)
         {
            ignored.printStackTrace();
         }
         in = null;
      }
      
      if (out != null)
      {
         try
         {
            out.close();
         }
         catch (Throwable ignored)
         {
            ignored.printStackTrace();
         }
         out = null;
      }
      
      if (connection != null)
      {
         try
         {
            connection.close();
         }
         catch (Throwable ignored)
         {
            ignored.printStackTrace();
         }
         connection = null;
      }
   }
   
   private int step;
   /**
    * One static Timer serves every request, so requests run one after another on a single thread.
    */
   private static Timer timer = new Timer();
   private CellLocationRequest connection;
   private InputStream in;
   private OutputStream out;
   /**
    * names and values are parallel, and each header's key and value sit at the same index.
    */
   private Vector names = new Vector();
   private Vector values = new Vector();
   private int responseCode;
   /**
    * send only ever passes true, so every request built through it starts as https.
    */
   private boolean secure;
   private ResponseHandler handler;
   private byte[] body;
   private String tag;
   private String url;
   private String[][] headers;
}
