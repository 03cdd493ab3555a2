/*
 * Runs one HTTP request on a background timer. startRequest builds a task and queues it, and run
 * then does the work on the timer thread: it opens a connection through the LocationReporter local
 * source, sets the content headers and then the caller's headers, writes the body, reads the
 * response code, and copies every response header into two parallel vectors. The response stream
 * is wrapped in a SyncRecord and given to the handler's onMessage, while failures go to the
 * handler's onError. The stage field records how far the request got. Streams and connection are
 * closed once run finishes, after success or error.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class HttpRequestTask extends TimerTask 
{
    /**
     * Queues the task with zero delay on the one static timer, so requests run one after another
     * on that timer's thread, not the caller's. This path always passes secure = true.
     */
    public static HttpRequestTask startRequest(String s, String as[][], byte abyte0[], String s1, ResponseHandler responsehandler)
    {
        HttpRequestTask httprequesttask = new HttpRequestTask(s, as, abyte0, s1, responsehandler, true);
        timer.schedule(httprequesttask, 0L);
        return httprequesttask;
    }
    
    /**
     * Closes input, output, then connection, each in its own try, so one failing close still lets
     * the rest close. Fields are nulled, so a second call does nothing.
     */
    private void closeStreams()
    {
        if(inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch(Throwable throwable) { throwable.printStackTrace(); }
            inputStream = null;
        }
        if(outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch(Throwable throwable1)
            {
                throwable1.printStackTrace();
            }
            outputStream = null;
        }
        if(connection != null)
        {
            try
            {
                connection.close();
            }
            catch(Throwable throwable2)
            {
                throwable2.printStackTrace();
            }
            connection = null;
        }
    }

    public final void run()
    {
        // An address that names its own scheme (the JAD's LoginURL) keeps it.
        String s = url.indexOf("://") != -1 ? "" : !secure ? "http://" : "https://";
        try
        {
            // Stages mark progress: 1 opening, 2 request headers, 3 writing, 4 response code, 5
            // response headers, 6 response body, 8 done. snapshot reports the last stage reached
            // when onError fires.
            stage = 1;
            // The second argument is whether a body is present. url is dropped once the connection
            // is open.
            connection = LocationReporter.getInstance().getLocalSource().open((new StringBuffer()).append(s).append(url).toString(), body != null);
            url = null;
            stage = 2;
            if(body != null)
            {
                // Content type follows the secure flag, so requests from startRequest are sent as
                // form-urlencoded.
                if(!secure)
                    connection.setRequestHeader("Content-Type", "application/binary");
                else
                    connection.setRequestHeader("content-type", "application/x-www-form-urlencoded");
                String s1 = Integer.toString(body.length);
                // The length is the body's byte count, e.g. a 37-byte body gives "37".
                connection.setRequestHeader("Content-Length", s1);
            }
            String as[][] = headers;
            if(as != null)
            {
                // Each row is a pair: index 0 is the header name, index 1 its value. These are set
                // after the content headers.
                for(int i = 0; i < as.length; i++)
                    connection.setRequestHeader(as[i][0], as[i][1]);
            }
            stage = 3;
            outputStream = connection.openOutputStream();
            if(body != null)
            {
                outputStream.write(body);
                // The body is released once written.
                body = null;
            }
            stage = 4;
            responseCode = connection.getResponseCode();
            stage = 5;
            int j = 0;
            // Header keys are read from index 0 until getHeaderKey returns null. Keys and values
            // are added together, so the same index in both vectors is one header.
            do
            {
                String s2 = connection.getHeaderKey(j);
                if(s2 == null)
                    break;
                headerKeys.addElement(s2);
                headerValues.addElement(connection.getHeaderValue(j));
                j++;
            } while(true);
            stage = 6;
            inputStream = connection.openInputStream();
            if(handler != null)
            {
                // The handler must finish reading during onMessage, because closeStreams closes
                // the stream right after run ends.
                SyncRecord syncrecord = new SyncRecord(inputStream);
                snapshot();
                try
                {
                    handler.onMessage(requestId, syncrecord);
                }
                catch(RuntimeException runtimeexception)
                {
                    EventLogger.logError("HttpRequest caught exception from data handler", runtimeexception);
                    runtimeexception.printStackTrace();
                }
            } else
            {
                Place.readAllBytes(inputStream);
            }
            stage = 8;
        }
        catch(Throwable throwable1)
        {
            // Any failure before stage 8 reports the request id to onError. A throwable from
            // onError itself is printed and dropped.
            try
            {
                snapshot();
                handler.onError(requestId);
            }
            catch(Throwable throwable2)
            {
                try
                {
                    throwable2.printStackTrace();
                }
                catch(Throwable throwable3)
                {
                    closeStreams();
                    throw throwable3;
                }
            }
            closeStreams();
            return;
        }
        closeStreams();
    }

    private HttpRequestTask(String url, String headers[][], byte abyte0[], String requestId, ResponseHandler handler, boolean secure)
    {
        this.url = url;
        this.headers = headers;
        body = abyte0;
        this.requestId = requestId;
        this.handler = handler;
        this.secure = secure;
    }

    // Current request status: stage, response code and response headers
    private Object[] snapshot()
    {
        return new Object[] {
            new Integer(stage), new Integer(responseCode), headerKeys, headerValues
        };
    }

    /**
     * Stays 0 if the request fails before stage 4.
     */
    private int responseCode;
    private Vector headerKeys = new Vector();
    private Vector headerValues = new Vector();
    private LocationConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;
    private String url;
    private String headers[][];
    private byte body[];
    private String requestId;
    private ResponseHandler handler;
    private boolean secure;
    /**
     * One timer shared by every task, so a slow request delays the ones queued after it.
     */
    private static Timer timer = new Timer();
    private int stage;
}
