/*
 * Runs one HTTP GET or POST on its own thread and passes the status and body to the owning
 * GameCanvas through onFetchComplete. The caller fills in url, headers and postBody before start.
 * run then opens the connection, sets the headers, writes any body, reads the response, reports
 * it, and closes everything. owner.currentFetcher works as a cancel token: once it no longer
 * points here, reading stops early and no callback is made. The volatile contentLength and
 * bytesRead let other threads watch progress while the download runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher extends Thread
{

    public GameCanvas owner;
    public String url;
    public String headers;
    public volatile byte[] postBody;
    public volatile int contentLength;
    public volatile int bytesRead;
    public volatile HttpConnection connection;
    public volatile InputStream input;
    public volatile OutputStream output;


    public HttpFetcher()
    {
        // -1 means the length is unknown until the response headers are read.
        this.contentLength = -1;
    }

    public final void run()
    {
        // status holds a negative stage marker until the body is fully read: -9 before the
        // connection opens, -11 while headers are set, -13 while posting, and -12 during the body
        // read after a 200. If something throws, the callback gets the marker for the stage that
        // failed and a null result.
        int status = -9;
        byte[] result = null;
        
        try
        {
            // A fetcher replaced before it starts jumps to the catch, and the callback check below
            // then skips it.
            if (owner.currentFetcher != this)
                throw new Exception();
            
            // Only a POST needs an output stream. The true argument asks for timeout exceptions.
            connection = (HttpConnection) Connector.open(url
                , postBody == null ? Connector.READ : Connector.READ_WRITE, true);
            connection.setRequestMethod(postBody == null ? "GET" : "POST");
            
            status = -11;
            
            // headers are "Name: value" lines separated by '\n'
            if (headers != null)
            {
                // Example "A: b\nC: d": the first pass sets A to "b" and leaves pos at the newline
                // (4), which ++pos skips. The second pass sets C to "d". Names are not trimmed, so
                // a space after a newline becomes part of the next name.
                for (int pos = 0; pos < headers.length(); ++pos)
                {
                    int colon = headers.indexOf(':', pos);
                    
                    if (colon < 0)
                        break;
                    
                    int eol = headers.indexOf('\n', colon);
                    if (eol < 0)
                        eol = headers.length();
                    
                    connection.setRequestProperty(headers.substring(pos, colon), 
                                                  headers.substring(colon + 1, eol).trim());
                    
                    pos = eol;
                }
            }
            if (postBody != null)
            {
                if (owner.currentFetcher != this)
                    throw new Exception();
                
                status = -13;
                // Content-Length is set before the output stream is opened, while request
                // properties can still change.
                connection.setRequestProperty("Content-Length", Integer.toString(postBody.length));
                output = connection.openOutputStream();
                output.write(postBody);
                postBody = null;
            }
            int responseCode = connection.getResponseCode();
            status = responseCode;
            // A 200 is swapped for -12 until the body is in, so a failed read is not reported as
            // success. Any other code is kept, and a failure then reports that code.
            if (status == 200)
                status = -12;
            
            input = connection.openInputStream();
            contentLength = -1;
            String lengthHeader = connection.getHeaderField("Content-Length");
            try
            {
                if (lengthHeader != null)
                    contentLength = Integer.parseInt(lengthHeader.trim());
            }
            catch (Throwable t)
            { }
            
            if (owner.currentFetcher != this)
                throw new Exception();
            
            // A length of zero, or an unknown one (missing or not parsable, so -1), takes the
            // byte-at-a-time path, which reads until end of stream.
            if (contentLength > 0)
            {
                // The starting capacity is capped at 1024 and the buffer grows as needed.
                ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(contentLength, 1024));
                byte[] chunk = new byte[512];
                
                // The loop stops early when replaced, and result then holds only the bytes read so
                // far; a stream that ends short fails the fetch. bytesRead exposes progress to other
                // threads.
                while (owner.currentFetcher == this && bytesRead < contentLength)
                {
                    // No read asks for more than the bytes still owed, so result never holds more
                    // than contentLength bytes.
                    int toRead = Math.min(512, contentLength - bytesRead);
                    int readCount = input.read(chunk, 0, toRead);
                    
                    if (readCount == -1)
                        throw new Exception();
                    
                    received.write(chunk, 0, readCount);
                    bytesRead += readCount;
                    
                    try { Thread.sleep(25L); }
                    catch (InterruptedException ie) { }
                }
                
                result = received.toByteArray();
            }
            else
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                int b = 0;
                
                while (owner.currentFetcher == this && (b = input.read()) != -1)
                {
                    baos.write(b);
                    bytesRead = baos.size();
                }
                
                result = baos.toByteArray();
            }
            // On success the real response code, including 200, replaces the stage marker.
            status = responseCode;
        }
        catch (Throwable t)
        { bytesRead = -1; }
        
        // The catch above sets bytesRead to -1 to show failure. Errors thrown by the callback are
        // ignored so that closeAll still runs.
        try
        {
            if (owner.currentFetcher == this)
                owner.onFetchComplete(status, result);
        }
        catch (Throwable t)
        { }
        
        closeAll();
    }

    /**
     * Each resource is closed in its own try, so one failed close does not stop the others.
     */
    private synchronized void closeAll()
    {
        try
        {
            if (output != null)
            {
                output.close();
                output = null;
            }
        }
        catch (Throwable t)
        { }
        try
        {
            if (input != null)
            {
                input.close();
                input = null;
            }
        }
        catch (Throwable t)
        { }
        try
        {
            if (connection == null)
                return;
            connection.close();
            connection = null;
        }
        catch (Throwable t)
        { }
    }

}
