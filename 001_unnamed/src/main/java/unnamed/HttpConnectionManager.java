/*
 * Queues client requests and sends them either through the platform's HttpConnection or as a
 * hand-built HTTP/1.1 request over a raw socket, with a small persistent cookie cache. A single
 * instance comes from getInstance, and start launches two threads. One runs sendLoop, which takes
 * the head of pendingRequests, encodes it and goes through sendRequest, exchange,
 * prepareConnection and then sendHttp or sendSocket, reporting the outcome to the request's
 * resolver. The other runs pollLoop, whose checkTimeout fails the head request and restarts the
 * send thread when a single pass has been in progress over 90 seconds. Cookies are kept per
 * registered name as alternating URL-prefix/value pairs, aliased through activeCookies during an
 * exchange and written to storage by saveCookies.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class HttpConnectionManager
{

    /**
     * Cleared by start and set by stop; addRequest queues only while it is false.
     */
    public static boolean online = true;

    /**
     * Started with mode 1, so this thread runs pollLoop.
     */
    private WaitableRunnable sendWorker;
    /**
     * Started with mode 2, so this thread runs sendLoop; checkTimeout reads its lastUpdate and may
     * replace it.
     */
    private WaitableRunnable idleWorker;

    /**
     * Head is the request being sent; entries with level above 0 are inserted at the front.
     * Changes go through imlock.
     */
    private Vector pendingRequests = null;
    /**
     * pollLoop removes one element per pass.
     */
    private Vector pendingResponses = null;

    /**
     * Connection code and target of the currently open connection, compared by prepareConnection
     * to decide whether it can be reused.
     */
    private short connMode;
    private String lastUrl;

    /**
     * Shared by both transports and nulled together by closeConnection.
     */
    private Connection connection;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Both read from the NetConnMode property as "state;mode" when the instance is built.
     */
    public static short netMode = 0;
    public static short netState = 0;
    /**
     * Encodes request bodies and decodes responses for state 3 requests; it must be assigned
     * before such a request is sent.
     */
    public static TokenCodec compressor;

    private static HttpConnectionManager instance;

    /**
     * Replaced on every getInstance call; stop consults its isIdle.
     */
    public ObjectList state = null;
    /**
     * 0 before start and after stop, 1 while running.
     */
    private short runState = 0;

    /**
     * Lock for adding to and removing from pendingRequests.
     */
    private Object imlock = new Object();

    /**
     * The request sendLoop is working on; matching the queue head means the last pass ended in a
     * retry.
     */
    public ClientSession currentRequest = null;

    // cleared before each exchange; while set, cached cookies are never considered valid
    private boolean cacheReady = true;
    
    
    /////// Cookie support 
    // will help persist cookies across app invocations
    private boolean dirty; 
    /**
     * Registered cookie names, at most two, stored under cookieKey.
     */
    private static String[] cookies;
    private static String cookieKey = "COOKF";   
    /**
     * Per name, an array of alternating URL prefix and stored value.
     */
    private String[][] cachedCookies = null;
    /**
     * Per name, the text isCacheValid looks for inside a stored value; it is followed by
     * products[i] and then the max-age digits.
     */
    private String[] schemes;
    private String[] products;
    /**
     * Stored records start with scheme and product; the pair entries begin at this index.
     */
    private short cookieOffset = 2; 
    /**
     * Alias of cachedCookies[necookie] for the current request, so writes here change the cache
     * that saveCookies persists.
     */
    private String[] activeCookies = null; 
    private String activeCookieName = null; 
    /**
     * Index of the selected name in cookies, or -1.
     */
    private short necookie = -1; 
    /**
     * Index in activeCookies of the value slot matching the request URL, or -1; received cookies
     * are stored there.
     */
    private int reqcookie; 
    

    private HttpConnectionManager(ObjectList state)
    {
    	this.state = state;
        this.pendingRequests = new Vector(1, 1);
        this.pendingResponses = new Vector(2, 2);
        String[] aString;
        // The default string is built from the current static values, and each part goes to
        // parseIntOr with that value as fallback, e.g. a property of "1;4" gives netState 1 and
        // netMode 4; the split must give two entries.
        netState = (short) EmailAccounts.parseIntOr((aString = TextUtil.splitSemicolon(TextUtil.getAppPropertyOr("NetConnMode", netState + ";" + netMode)))[0], netState);
        netMode = (short) EmailAccounts.parseIntOr(aString[1], netMode);        
        this.loadCookieFile();
    }

    public static final synchronized HttpConnectionManager getInstance(ObjectList state)
    {
        // Only the first call builds the instance, so the property and cookie file are read once;
        // later calls just swap in the new state.
        if (instance != null)
        {
            instance.state = state;
        }
        else
        {
            instance = new HttpConnectionManager(state);
        }

        return instance;
    }
    
  //--------------------------------------------------------------------------
    private void loadCookieFile() { 
      	// Allocates room for two names, the most this cache holds, before reading any stored
      	// records.
      	cachedCookies = new String[2][]; 
    	schemes = new String[2]; 
    	products = new String[2]; 

    	PersistentStore cookieFile = new PersistentStore("HTTPCOOKIES",2048,2048,false,"!@$234*@_MISC_TRANSPORT"); 
    	cookies = cookieFile.getStrings(cookieKey); 

    	// Names beyond the second are ignored; with no stored list no record is read and the
    	// per-name entries stay null.
    	int max = cookies == null ? 0 : Math.min(cookies.length, 2); 
    	for (int i = 0; i < max; i++) { 
    		String[] cv = cookieFile.getStrings(cookies[i]); 
    		// Each record holds scheme and product followed by the pairs, so a 6-string record
    		// yields a 4-entry pair array; a record needs at least cookieOffset entries.
    		cachedCookies[i] = new String[cv.length-cookieOffset]; 
    		schemes[i] = cv[0]; 
    		products[i] = cv[1]; 
    		System.arraycopy(cv,cookieOffset,cachedCookies[i],0,cachedCookies[i].length); 
    	} 
    	cookieFile.close(); 
    } 

    private void saveCookies() {
    	// Writes only after a change; dirty is set only after cookies holds at least one name, so
    	// the loop below has an array to walk.
    	if (!dirty) return;
            dirty = false;
            PersistentStore cookieFile = new PersistentStore("HTTPCOOKIES",2048,2048,true, "!@$234*@_MISC_TRANSPORT"); 
            cookieFile.appendStrings(cookieKey, cookies);
            // For each name, stores its scheme and product and its pair array under the name as
            // key, the layout loadCookieFile reads back.
            for(int i = 0; i < cookies.length; i++){
            	cookieFile.appendStrings(cookies[i], new String[] {schemes[i], products[i]});
            	cookieFile.putStrings(cookies[i], cachedCookies[i]);
            }
            cookieFile.close();
    }

    public final boolean start()
    {

        // A second start while running does nothing; the method always returns true.
        if (this.runState == 1)
        {
            return true;
        }
        else
        {
            // Opens the queue to addRequest, then starts whichever worker thread is missing.
            online = false;

            if (this.sendWorker == null)
            {
                this.sendWorker = this.startWorker(1);
            }

            if (this.idleWorker == null)
            {
                this.idleWorker = this.startWorker(2);
            }

            this.runState = 1;

            return true;
        }
    }

    public final void stop()
    {
        // Nothing happens unless state reports idle. Otherwise queued work is dropped, new
        // requests are refused, both workers are woken and forgotten, changed cookies are saved
        // and any open connection is closed.
        if (this.state.isIdle())
        {
            this.pendingResponses.removeAllElements();
            this.pendingRequests.removeAllElements();
            online = true;

            if (this.sendWorker != null)
            {
                this.sendWorker.wake();
                this.sendWorker = null;
            }

            if (this.idleWorker != null)
            {
                this.idleWorker.wake();
                this.idleWorker = null;
            }
            //save cookies
            this.saveCookies();

            this.disconnect();
            this.runState = 0;
        }
    }

    // mode 1 runs the poll loop, mode 2 the send loop
    private WaitableRunnable startWorker(int mode)
    {
        WaitableRunnable worker = new WaitableRunnable(mode)
        {
            private final HttpConnectionManager manager;

            {
                this.manager = HttpConnectionManager.this;
            }

            public final void run()
            {
                try
                {
                    // Dispatches on timeoutMillis: 1 enters pollLoop and 2 enters sendLoop; an
                    // exception escaping either loop ends the thread without notice.
                    if (this.timeoutMillis == 1)
                    {
                        this.manager.pollLoop(this);
                    }
                    else if (this.timeoutMillis == 2)
                    {
                        this.manager.sendLoop(this);
                    }

                }
                catch (Exception e)
                {
                    ;
                }
            }
        };

        Thread thread;
        (thread = new Thread(worker)).setPriority(1);
        thread.start();

        try
        {
            // Gives the new thread 100 ms to begin before the worker is returned; an interrupt
            // only cuts the pause short.
            Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
            ;
        }

        return worker;
    }

    /**
     * Handles one request per pass until the worker is signalled: a request leaves the queue on
     * success or final failure, stays queued for a retry, and the thread waits when the queue is
     * empty.
     */
    private void sendLoop(WaitableRunnable worker) {
        // kept across iterations so a retried request reuses its encoded payload
        byte[] payload = null;

        while (!worker.signalled) {
            ClientSession request = null;
            Object response = null;
            final int NONE = -1;
            int result = NONE;

            try {
                if (!this.pendingRequests.isEmpty()) {
                    // Pauses 200 ms before every attempt, which also spaces out retries.
                    Thread.sleep(200L);

                    // A new head drops the cached payload so it is encoded afresh; the same head
                    // reuses the bytes of the failed attempt.
                    if (this.currentRequest != (ClientSession) this.pendingRequests.firstElement()) {
                        request = (ClientSession) this.pendingRequests.firstElement();
                        payload = null;
                        this.currentRequest = request;
                    } else {
                        request = this.currentRequest;
                    }

                    // Marks the pass as in progress for checkTimeout; it returns to 0 at the end
                    // of every pass, so only one pass lasting over 90 s trips the watchdog.
                    worker.lastUpdate = System.currentTimeMillis();

                    if (payload == null) {
                        try {
                            payload = ChunkCodec.encode(request.children, request.state);
                        } catch (Exception encodeErr) {
                            payload = null;
                        }
                    }

                    // A failed or empty encoding becomes error 2004 via the outer catch, which
                    // removes the request and notifies its resolver.
                    if (payload == null) {
                        result = 2004;
                        throw new IllegalArgumentException("Unsupported transaction, empty send message");
                    }

                    boolean failed = false;

                    try {
                        // Only state 3 requests go to the network; others finish with no response,
                        // so the resolver gets code 0 and a null reply. Cookies are used only for
                        // a resolved request that names a cookie in message.
                        if (request.state == 3) {
                            response = this.sendRequest(payload, request,
                                    request.resolved && request.message != null);
                        }
                    } catch (Exception sendErr) {
                        int errorCode = 0;
                        failed = true;
                        // Once the worker is signalled, errors are swallowed and the request stays
                        // queued.
                        if (!worker.signalled) {
                            // A SecurityException fails the request at once with 2008, without
                            // retrying.
                            if (sendErr instanceof SecurityException) {
                                errorCode = 2008;
                            } else {
                                if (!(sendErr instanceof IOException)) {
                                    result = 2009;
                                    throw sendErr;
                                }
                                // I/O failures leave the request queued until its retries are used up
                                if (!this.retryRequest(request)) {
                                    errorCode = 2009;
                                }
                            }

                            if (errorCode != 0) {
                                result = errorCode;
                                throw sendErr;
                            }
                        }
                    }

                    if (!failed && !worker.signalled) {
                        System.currentTimeMillis();
                        RequestFactory reply = null;

                        // Only a non-empty String or byte array is turned into a reply; an empty
                        // or null response gives the resolver a null reply with code 0.
                        if ((response instanceof String && response != null && ((String) response).length() > 0)
                                || (response instanceof byte[] && response != null && ((byte[]) response).length > 0)) {
                            if (response instanceof String) {
                                reply = RequestFactory.fromString((String) response, request.children);
                            } else if (response instanceof byte[]) {
                                reply = RequestFactory.fromBytes((byte[]) response, request.children);
                            }
                        }

                        if (request.owner != null) {
                            request.owner.updateStatus(null, 80,
                                    null, request.data);
                        }

                        // currentRequest points at the request while its resolver runs and is
                        // cleared before removal, so the next head counts as new.
                        this.currentRequest = request;

                        if (request.resolver != null) {
                            request.resolver.onComplete(
                                    0, "", reply, request.data);
                        }

                        this.currentRequest = null;
                        this.removeRequest(request);
                    }
                } else {
                    request = null;
                    payload = null;
                }
            } catch (Exception notifyErr) {
                // Any failure that is not being retried ends here: the request leaves the queue
                // and its resolver gets result, or 2009 when no code was set; exceptions from the
                // resolver are ignored.
                this.currentRequest = null;
                this.removeRequest(request);
                if (request.resolver != null) {
                    try {
                        request.resolver.onComplete(
                                result != NONE ? result : 2009, "",
                                null, request.data);
                    } catch (Exception cbErr) {
                    }
                }
            }

            if (!worker.signalled) {
                worker.lastUpdate = 0L;
                // Waits only when nothing is queued; addRequest calls notifyWaiters on this worker
                // after queuing.
                if (!worker.signalled
                        && this.pendingRequests.isEmpty()) {
                    worker.await(0);
                }
            }
        }
    }

    private void pollLoop(WaitableRunnable worker)
    {
        // Each pass removes at most one element from pendingResponses without using it, then runs
        // the stall check; with an empty response queue it waits, passing 10000, between checks.
        while (!worker.signalled)
        {
            try
            {
                if (!this.pendingResponses.isEmpty())
                {
                    RequestFactory response = (RequestFactory)this.pendingResponses.firstElement();
                    this.pendingResponses.removeElement(response);
                }

                if (!worker.signalled)
                {
                    this.checkTimeout();
                }
            }
            catch (Exception e)
            {
                ;
            }

            if (!worker.signalled && this.pendingResponses.isEmpty())
            {
                worker.await(this.pendingResponses.isEmpty() ? 10000 : 200);
            }
        }
    }

    private boolean retryRequest(ClientSession request)
    {
        // Allows three retries, so an I/O failure is tried at most four times: retryCount goes
        // from 0 to 3 and the next failure returns false, giving 2009.
        if (request.retryCount < 3)
        {
            ++request.retryCount;
            return true;
        }
        else
        {
            return false;
        }
    }

    private void checkTimeout()
    {
        long curr = System.currentTimeMillis();
        // The send loop runs on idleWorker. A stamp older than 90000 ms, e.g. set at 10,000 and
        // checked at 100,001 (gap 90,001), means the pass is stuck: the head request fails with
        // 2001, the old worker is woken and a new send worker starts.
        if (this.idleWorker != null && this.idleWorker.lastUpdate != 0L && curr - this.idleWorker.lastUpdate > 90000)
        {
            this.failRequest((ClientSession)this.pendingRequests.firstElement());
            this.idleWorker.wake();
            this.idleWorker = this.startWorker(2);
        }
    }

    private void failRequest(ClientSession request)
    {
        // Same steps as sendLoop's catch, always with code 2001, and resolver exceptions are
        // ignored.
        this.currentRequest = null;
        this.removeRequest(request);
        if (request.resolver != null)
        {
            try
            {
                request.resolver.onComplete(2001, "", null, request.data);
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

    public final void removeRequest(ClientSession request)
    {
        synchronized (this.imlock)
        {
            this.pendingRequests.removeElement(request);
        }
    }

    public final void addRequest(ClientSession request)
    {
        // Requests arriving before start or after stop, and null requests, are dropped without
        // notice.
        if (request != null && !online)
        {
            synchronized (this.imlock)
            {
                // Level above 0 jumps to the front, so later high-level requests go before earlier
                // ones: adding A then B, both level 1, gives B, A, then the rest.
                if (request.level > 0)
                {
                    this.pendingRequests.insertElementAt(request, 0);
                }
                else
                {
                    this.pendingRequests.addElement(request);
                }
            }

            // Starts the send loop if it is missing, otherwise wakes it; the owner then sees
            // progress 15.
            if (this.idleWorker == null)
            {
                this.idleWorker = this.startWorker(2);
            }
            else
            {
                this.idleWorker.notifyWaiters();
            }

            if (request.owner != null)
            {
                request.owner.updateStatus(null, 15, null, request.data);
            }

        }
    }

    public final synchronized void openSocket(String url) throws Exception
    {
        try
        {
            // Mode 3 is Connector.READ_WRITE with timeouts enabled; both streams are kept so
            // sendSocket and the reuse probe in prepareConnection can use them.
            SocketConnection socket = (SocketConnection)Connector.open(url, 3, true);
            this.connection = socket;
            this.outputStream = ((OutputConnection)socket).openOutputStream();
            this.inputStream = ((InputConnection)socket).openInputStream();
        }
        catch (IOException e)
        {
            // A partly opened socket is closed before the error is passed on.
            this.closeConnection();
            throw e;
        }
    }

    private synchronized void closeConnection() throws IOException
    {
        // Closes output, input, then connection; an IOException from one close skips the rest and
        // propagates, but the finally block still clears all three fields.
        try
        {
            if (this.outputStream != null)
            {
                this.outputStream.close();
            }

            if (this.inputStream != null)
            {
                this.inputStream.close();
            }

            if (this.connection != null)
            {
                this.connection.close();
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            this.connection = null;
            this.inputStream = null;
            this.outputStream = null;
        }
    }

    private String sendRequest(byte[] body, ClientSession request, boolean useCookies) throws Exception
    {
	    // exchange fills reply as status Integer, Location, must-close flag, content encoding.
	    Object[] reply = new Object[4];
	    byte[] raw = this.exchange(body, request, useCookies, reply);
	    // A null body, which sendHttp gives for any status but 200, becomes an
	    // IllegalStateException that sendLoop treats as a non-I/O error, code 2009.
	    if (raw == null) throw new IllegalStateException("HTTP status " + reply[0]);
        String text = null;
        // Compressed decoding applies only to state 3 requests whose response named
        // x-ozmail-compress; anything else is decoded as UTF-8 text.
        if (request.state == 3 && "x-ozmail-compress".equals(reply[3]))
        {
            text = compressor.decode(raw);
        }
        else
        {
            text = TextUtil.decodeUtf8(raw, 0, raw.length);
        }

        if (request.owner != null)
        {
            request.owner.updateStatus(null, 60, null, request.data);
        }
        return text;
    }

    
    private byte[] exchange(byte[] body, ClientSession request, boolean useCookies, Object[]
    reply) throws Exception
    {
        // reauth starts true when cookies are wanted but the cached one is absent or expired; at
        // most one 303 redirect is followed.
        boolean reauth = false;
        byte[] result = null; 
        String url = request.text;
        // On the first exchange this check runs before cacheReady is cleared, so the cache counts
        // as invalid and reauth is forced.
        if (useCookies && !this.isCacheValid(url, request)) reauth = true;
        cacheReady = false; 
        int attempts = 3;
        
        while(true)
        {
            // Under reauth the connection code is recomputed before each connect.
            if (reauth) request.code = request.getCode(reauth);
            
            String[] parts = new String[3];
            try
            {
                this.prepareConnection(request, url, parts, reauth);
            }
            catch (SecurityException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                // Setup errors other than SecurityException are retried up to three more times;
                // the counter is shared with the redirect pass.
                if (attempts > 0)
                {
                    --attempts;
                    continue;
                }

                throw e;
            }

            byte[] payload = body;
            // State 3 bodies are compressed: the bytes are read as UTF-8 text and re-encoded by
            // compressor. A null body, as after a redirect, is sent as GET.
            if (body != null && request.state == 3)
            {
                String text = new String(body, "UTF-8");
                payload = compressor.encode(text, 0);
            }
            String method = payload == null ? "GET" : "POST";

            try {
            	
                // Codes 0 and 4 use HttpConnection on request.text, which prepareConnection set to
                // the resolved URL; code 1 writes a hand-built request on the socket
                // prepareConnection opened; 99 sends nothing and leaves result null.
                switch (request.code)
                {
                    case 0:
                    case 4:
                        result = this.sendHttp(payload, method, request.text, request, reply);
                        break;

                    case 1:
                    {
                        byte[] headers = this.buildHeaders(payload == null ? 0 : payload.length, method, url, parts, request);
                        byte[] message;
                        if (payload != null) {
                            message = new byte[headers.length + payload.length];
                            System.arraycopy(headers, 0, message, 0, headers.length);
                            System.arraycopy(payload, 0, message, headers.length, payload.length);
                        } else {
                            message = headers;
                        }

                        result = this.sendSocket(message, request, reply);
                        break;
                    }

                    case 99:
                        break;
                    default:
                        throw new RuntimeException("Unsupported connection mode");
                }
            } catch (Exception e) {
                // A send error closes the connection so the next attempt reconnects.
                this.closeQuietly();
                throw e;
            }

            // sendHttp always sets reply[2]; sendSocket sets it when the response can't be kept
            // alive.
            boolean mustClose = reply[2] != null;

            int status = -1;
            if (reply[0] != null) {
                status = ((Integer)reply[0]).intValue(); }
            
            if (mustClose) { this.closeQuietly(); }

            // Only a first-pass 303 on a cookie-using request in state 3 or 4 is followed; every
            // other outcome returns what was read.
            if (!useCookies || request.state != 3 && request.state != 4 || status != 303 || reauth)
            {
                return result;
            }

            String location = (String)reply[1];
            // An empty Location ends the loop with the body already read.
            if (reauth || TextUtil.isEmpty(location)) { break; }
            String[] target = new String[3];
            this.splitUrl(location, target);
            reauth = true;
            url = parts[0] + target[1] + target[2];
            body = null;
        } 
        
        return result;
    }

    private String cookieHeader(String url)
    {
        StringBuffer header = new StringBuffer();
        // Returns an empty string when no prefix matches; with header name "cookie" and stored
        // "5000;SID=abc" it gives "Cookie: SID=abc\r\n".
        int slot = -1;
        if (url != null)
        {
            slot = this.findCookieSlot(url);
        }

        String value;
        int sep;
        // The value must hold ';' past index 0, the "millis;header-text" form written when a
        // response carries the cookie; empty values set by addCookie produce no header.
        if (slot != -1 && (value = this.activeCookies[slot]) != null && (sep = value.indexOf(59)) > 0 && !TextUtil.isEmpty(this.activeCookieName))
        {
            StringBuffer name;
            (name = new StringBuffer(this.activeCookieName.substring(0,
                     1).toUpperCase())).append(this.activeCookieName.substring(1,
                                               this.activeCookieName.length()));
            name.append(": ");
            header.append(name).append(value.substring(sep + 1)).append("\r\n");
        }

        return header.toString();
    }

    private byte[] buildHeaders(int contentLength, String method, String url, String[] parts, ClientSession request)
    {
        // The request line carries just the path for code 1 and the full URL otherwise; Host is
        // the host part from prepareConnection.
        String target = request.code == 1 ? parts[2] : url;
        StringBuffer headers = new StringBuffer(method + " " + target + " HTTP/1.1" + "\r\n" + "Host: " + parts[1] + "\r\n" + "User-Agent: \"Profile/MIDP-2.0 Configuration/CLDC-1.0\"" + "\r\n" + "Accept: " + request.label + "\r\n");
        // contentLength is the length of the already compressed payload, as exchange passes it.
        if ("POST".equals(method))
        {
            StringBuffer encoding = new StringBuffer();
            if (request.state == 3)
            {
                encoding.append("Content-Encoding: x-ozmail-compress\r\n");
                encoding.append("Accept-Encoding: x-ozmail-compress;v=");
                encoding.append("1.2");
                encoding.append("\r\n");
            }
            headers.append("Content-Language: en-US\r\n").append(encoding).append("Content-Type: ").append(request.label).append("\r\n").append("Content-Length: ").append(contentLength).append("\r\n");
        }
        else if ("GET".equals(method) && request.state == 3)
        {
            headers.append("Accept-Encoding: x-ozmail-compress;v=");
            headers.append("1.2");
            headers.append("\r\n");
        }
        // Code 2 gets the proxy form of the keep-alive header.
        if (request.code == 2)
        {
            headers.append("Proxy-Connection: Keep-Alive\r\n");
        }
        else
        {
            headers.append("Connection: Keep-Alive\r\n");
        }
        
        headers.append(this.cookieHeader(url));
        
        if (request.attributes != null)
        {
            Enumeration keys = request.attributes.keys();
            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                String value = (String)request.attributes.get(key);
                headers.append(key).append(": ").append(value).append("\r\n");
            }
        }
        // The empty line ends the header block; getBytes uses the platform default encoding.
        headers.append("\r\n");
        return headers.toString().getBytes();
    }

    // returns the index of the cookie value whose URL prefix matches, or -1
    private int findCookieSlot(String url)
    {
        if (this.activeCookies == null)
        {
            return -1;
        }

        for (int i = 0; i < this.activeCookies.length; i += 2)
        {
            if (url.startsWith(this.activeCookies[i]))
            {
                return i + 1;
            }
        }

        return -1;
    }

    private String resolveUrl(String url, short mode, String[] parts, boolean reauth)
    {
        String resolved;

        resolved = url;
        String alias;
        // Under reauth, codes 0, 4 and 1 switch to the login alias when EmailAccounts has one;
        // parts is then filled from the chosen URL.
        if ((mode == 0 || mode == 4 || mode == 1) && reauth && (alias = EmailAccounts.getLoginAlias(url)) != null)
        {
            resolved = alias;
        }

        this.splitUrl(resolved, parts);
        switch (mode)
        {
            case 0:
            case 4:
                return resolved;

            case 1:
                resolved = "socket://" + parts[1];

                return resolved;

            default:
                throw new IllegalArgumentException("Unsupported connection mode");
        }
    }

    // splits a URL into scheme with "://", host and path
    private void splitUrl(String url, String[] parts)
    {
        int schemeEnd;
        String path = "/";
        if ((schemeEnd = url.indexOf("://")) != -1)
        {
            int slash;
            String host;
            if ((slash = url.indexOf('/', schemeEnd + 3)) != -1)
            {
                path = url.substring(slash);
                host = url.substring(schemeEnd + 3, slash);
            }
            else
            {
                host = url.substring(schemeEnd + 3);
            }

            parts[0] = url.substring(0, schemeEnd + 3);
            parts[1] = host;
            parts[2] = path;
        }
    }

    private String headerValue(String name, String lowerHeaders, String headers)
    {
        int start;
        // name must be lower case because it is matched in lowerHeaders; the value is cut from
        // headers at the same offsets, keeping its case, up to the first CR or LF, e.g. "Location:
        // /A\r\n" gives "/A".
        if ((start = lowerHeaders.indexOf(name + ": ")) != -1)
        {
            int cr = lowerHeaders.indexOf("\r", start);
            int lf = lowerHeaders.indexOf("\n", start);
            int end = cr == -1 ? lf : (lf == -1 ? cr : Math.min(cr, lf));
            return headers.substring(start + name.length() + 2, end);
        }
        else
        {
            return null;
        }
    }

    public final String addCookie(String name, String scheme, String product, String[] prefixes)
    {
    	// Loads stored names on demand and treats none as an empty list; a name already registered
    	// is returned as is.
    	if (cookies == null) this.loadCookieFile();
    	if (cookies == null) cookies = new String[0];
        for (int i = 0; i < cookies.length; i++)
        {
            if (cookies[i].equals(name))
            {
                return name; //No need to add again. 
            }
        }

        int count = cookies.length; 
        // At most two names, the size of schemes and products; a third distinct name returns null.
        if (cookies.length < 2){
            String[] property = new String[prefixes.length<<1];
            schemes[count] = scheme;
            products[count] = product;
            for(int i = 0; i < property.length; i+=2){
                property[i] = prefixes[i>>1];
                property[i+1] = "";
            }
            // Grows cachedCookies by one so its index stays aligned with cookies.
            String[][] cook = new String[count + 1][];
            System.arraycopy(this.cachedCookies, 0, cook, 0, count);
            this.cachedCookies = cook;
            this.cachedCookies[count] = property;

            //COPY cookies from cookies array TO addedCookies array
            String[] addedCookies = new String[count + 1];
            System.arraycopy(cookies, 0, addedCookies, 0, count);

            //Replace existing cookies with addedCookies
            cookies = addedCookies;

            //Add new cookie
            cookies[count] = name;
            // The new name is persisted at once rather than waiting for stop.
            this.dirty = true;
            this.saveCookies();
            return name;            
        }
        else { return null; }
    }

    private boolean isCacheValid(String url, ClientSession request)
    {
    	// selectCookies also sets activeCookies, activeCookieName and necookie for the rest of the
    	// exchange.
    	if (this.selectCookies(request) == null) return false;

    	// Requests whose data is AppContext.UNCACHED_REQUEST never count as cached. Only the first
    	// prefix matching the URL is checked.
    	if (!this.cacheReady && request.data != AppContext.UNCACHED_REQUEST) {
            for (int i = 0; i < this.activeCookies.length; i += 2)
            {
                if (url.startsWith(this.activeCookies[i])) {
                    String cVal = this.activeCookies[i + 1];
                    if (TextUtil.isEmpty(cVal)) return false;
                    int sIdx;
                    int pIdx;
                    // The scheme text must occur after index 0 and the product text after it; the
                    // max-age digits follow the product up to the next ';' or the end.
                    if ((sIdx = cVal.indexOf(this.schemes[this.necookie])) > 0
                            && (pIdx = cVal.indexOf(this.products[this.necookie], sIdx)) > 0) {
                        pIdx += this.products[this.necookie].length();

                        try {
                            long lastTime = Long.parseLong(cVal.substring(0, cVal.indexOf(';')));
                            int nextIdx = cVal.indexOf(';', pIdx);

                            nextIdx = nextIdx == -1 ? cVal.length() : nextIdx;
                            // With stored "10000;id=7;path=/;max-age=60", scheme "path" and
                            // product "max-age=", the age is 60 s, so the value stays valid while
                            // the clock reads under 70000 ms; unparsable numbers count as invalid.
                            long cMAge = Integer.parseInt(cVal.substring(pIdx, nextIdx));
                            if ((lastTime + (cMAge * 1000)) > System.currentTimeMillis()) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        }
                        catch (NumberFormatException e) {
                            return false;
                        }
                    }

                    return false;
                }
            }

            return false;
        }

        return false;
    }

    private void prepareConnection(ClientSession request, String url, String[] parts, boolean reauth) throws Exception
    {
        short mode = request.code;
        String target = this.resolveUrl(url, mode, parts, reauth);
        // A changed target closes the old connection, letting any close error reach exchange's
        // retry; the same target under a new code is closed quietly.
        if (this.lastUrl != null && !this.lastUrl.equals(target))
        {
            this.closeConnection();
        }
        else if (mode != this.connMode)
        {
            this.closeQuietly();
        }

        // An open socket for the same code is reused if available() on its input doesn't throw; a
        // throw closes it and a new one is opened.
        if (mode == this.connMode && (this.connMode == 1 || this.connMode == 2))
        {
            try
            {
                if (this.inputStream != null)
                {
                    this.inputStream.available();
                    this.reqcookie = this.findCookieSlot(url);
                    return;
                }
            }
            catch (IOException e)
            {
                this.closeQuietly();
            }
        }

        // Records code, target and cookie slot for the next reuse check.
        this.connMode = mode;
        this.lastUrl = target;
        this.reqcookie = this.findCookieSlot(url);
        switch (this.connMode)
        {
            case 0:
            case 4:
                // HTTP codes open nothing here; sendHttp opens request.text, which now holds the
                // resolved URL.
                request.text = target;
                return;

            case 1:
                request.text = target;
                this.openSocket(target);
                return;

            case 2:
                this.openSocket(target);
                return;

            default:
                throw new IllegalArgumentException("Unsupported connection mode");
        }
    }

    private String[] selectCookies(ClientSession request)
    {
        // Resets the selection on every call, so a request without a cookie name in message leaves
        // no active cookies.
        this.activeCookies = null;
        this.activeCookieName = null;
        this.necookie = -1;
        if (request.message != null && cookies != null)
        {
            for (int i = 0; i < cookies.length; i++)
            {
                if (cookies[i].equals(request.message))
                {
                    // Shares the cached array rather than copying it, so cookies received during
                    // the exchange land in cachedCookies.
                    this.activeCookies = this.cachedCookies[i];
                    this.activeCookieName = request.message;
                    this.necookie = (short) i;
                    break;
                }
            }
        }

        if (this.activeCookies == null)
        {
            this.reqcookie = -1;
            return null;
        }
        else
        {
            return this.activeCookies;
        }
    }

    private void closeQuietly()
    {
        try
        {
            // Codes 0, 1, 2 and 4 close the connection; any other code, such as 99, leaves it, and
            // close errors are ignored.
            switch (this.connMode)
            {
                case 0:
                case 1:
                case 2:
                case 4:
                    this.closeConnection();
                    break;
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    public final void disconnect()
    {
        try
        {
            this.closeConnection();
        }
        catch (Exception e)
        {
            ;
        }
    }

    private byte[] sendHttp(byte[] body, String method, String url, ClientSession request, Object[] reply) throws IOException
    {
        // POST opens with mode 3 (READ_WRITE) and anything else with mode 1 (READ); the owner then
        // sees progress 25.
        HttpConnection conn = (HttpConnection)Connector.open(url, "POST".equals(method) ? 3 : 1, true);
        this.connection = conn;
        if (request.owner != null)
        {
            request.owner.updateStatus(null, 25, null, request.data);
        }

        conn.setRequestMethod(method);
        conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
        conn.setRequestProperty("Accept", request.label);
        
        String cookie = this.cookieHeader(request.text);
        int sep;
        // An empty cookie header has no ':' and is skipped; otherwise the text before the colon is
        // the header name and the rest, past ": ", its value.
        if ((sep = cookie.indexOf(":")) > -1)
        {
            String value = cookie.substring(sep + 2, cookie.length()).trim();
            conn.setRequestProperty(cookie.substring(0, sep), value);
        }
        
        
        if ("POST".equals(method))
        {
            if (request.state == 3)
            {
                conn.setRequestProperty("Content-Encoding", "x-ozmail-compress");
                conn.setRequestProperty("Accept-Encoding", "x-ozmail-compress;v=1.2");
            }
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setRequestProperty("Content-Type", request.label);
        }
        else if ("GET".equals(method) && request.state == 3)
        {
            conn.setRequestProperty("Accept-Encoding", "x-ozmail-compress;v=1.2");
        }
        if (request.attributes != null)
        {
            Enumeration keys = request.attributes.keys();
            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                conn.setRequestProperty(key, (String)request.attributes.get(key));
            }
        }
        
        OutputStream out = null;
        // A null body, used for GET, opens no output stream; the owner sees progress 40 either
        // way.
        if (body != null)
        {
            out = ((OutputConnection)conn).openOutputStream();
            this.outputStream = out;
            out.write(body);
        }
        if (request.owner != null)
        {
            request.owner.updateStatus(null, 40, null, request.data);
        }

        InputStream in = ((InputConnection)conn).openInputStream();
        this.connection = conn;
        this.inputStream = in;
        this.outputStream = out;
        int responseCode = conn.getResponseCode();
        int length = (int)conn.getLength();
        byte[] data = null;
        reply[0] = new Integer(responseCode);
        // The body is read only for status 200, so redirects and errors return null.
        if (responseCode == 200)
        {
            data = this.readBody(in, length);
        }

        // HTTP connections are always marked for closing after the exchange.
        reply[2] = new Boolean(true);
        reply[1] = conn.getHeaderField("Location");
        reply[3] = conn.getHeaderField("Content-Encoding");
        // Falls back to Oz-Content-Encoding when Content-Encoding is missing or empty.
        if (TextUtil.isEmpty((String)reply[3]))
        {
            reply[3] = conn.getHeaderField("Oz-Content-Encoding");
        }
        
        // If we received a cookie, cache it 
        String setCookie = conn.getHeaderField("set-" + this.activeCookieName);
        // Stores the received value as "millis;value" in the slot chosen for this URL, for
        // isCacheValid's age check, and marks the cache for saving.
        if (this.reqcookie != -1 && setCookie != null)
        {
            this.activeCookies[this.reqcookie] = System.currentTimeMillis() + ";" + conn.getHeaderField("set-" + this.activeCookieName);
            this.dirty = true;
        }
          
        return data;
    }

    private byte[] readBody(InputStream in, int contentLength) throws IOException { 
        ByteArrayOutputStream body = new ByteArrayOutputStream(); 
        // An unknown length, -1, reads byte by byte until the stream ends.
        if (contentLength < 0) { 
            int b;  
            while ((b = in.read()) != -1) {  
                body.write(b); 
            }
            return body.toByteArray();  
        }  
        
        // A known length is read exactly in chunks of at most 4096 bytes, e.g. 10000 reads 4096,
        // 4096, 1808; a length of 0 returns an empty array, and an early end throws.
        byte[] chunk = new byte[Math.min(contentLength, 4096)]; 
        int remaining = contentLength;  
        while (remaining > 0) { 
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining)); 
            if (n == -1) { 
                throw new IOException("Remote side " +
                                      "has closed the connection");
            } 
            body.write(chunk, 0, n); 
            remaining -= n; 
        } 
        return body.toByteArray();  
    } 

    private byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String line = this.readLine(in);
            int semi = line.indexOf(';');
            // The size line is hex with any extension after ';' dropped, e.g. "1a;x" gives 26; a
            // size of 0 ends the body after the trailer lines up to an empty one.
            int size = Integer.parseInt((semi == -1 ? line : line.substring(0, semi)).trim(), 16);
            if (size == 0) {
                while (this.readLine(in).length() > 0) { }
                return body.toByteArray();
            }
            body.write(this.readBody(in, size));
            // Consumes the line break that follows each chunk's data.
            this.readLine(in);
        }
    }

    private String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int b;
        // Reads up to LF, dropping CR and mapping each byte to one char; a stream end before LF
        // throws.
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new IOException("Remote side " +
                                      "has closed the connection");
            }
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    private byte[] sendSocket(byte[] message, ClientSession request, Object[] reply) throws IOException
    {
        // Needs the streams opened by prepareConnection; the owner sees progress 40 once the
        // request is flushed.
        OutputStream out = this.outputStream;
        InputStream in = this.inputStream;
        out.write(message);
        out.flush();
        if (request.owner != null)
        {
            request.owner.updateStatus(null, 40, null, request.data);
        }

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        StringBuffer head = new StringBuffer(256);
        int contentLength = -1;

        int read;
        String headers;
        // Reads one byte at a time until a blank line, accepting CRLF or bare LF line endings, so
        // no body byte is consumed here.
        do
        {
            if ((read = in.read()) == -1)
            {
                throw new IOException("Remote side " +
                                      "has closed the connection");
            }

            raw.write(read);
            head.append((char)read);
        }
        while (!(headers = head.toString()).endsWith("\r\n\r\n") && !headers.endsWith("\n\n"));

        String lower = headers.toLowerCase();

        String length;
        if ((length = this.headerValue("content-length", lower, headers)) != null)
        {
            // Without a Content-Length, contentLength stays -1 and a non-chunked body is read
            // until the stream ends.
            contentLength = Integer.parseInt(length);
        }

        reply[1] = this.headerValue("location", lower, headers);
        reply[3] = this.headerValue("content-encoding", lower, headers);
        if (TextUtil.isEmpty((String)reply[3]))
        {
            reply[3] = this.headerValue("oz-content-encoding", lower, headers);
        }
        
        // look for cookie. 
        String cookie; 
        // The header name is matched in lower case; the stored value keeps the server's case.
        if (this.reqcookie != -1 && (cookie = this.headerValue("set-" + this.activeCookieName.toLowerCase(), lower, headers)) != null) { 
            this.activeCookies[this.reqcookie] = System.currentTimeMillis() + ";" + cookie; 
            this.dirty = true; 
        }
        
        // the socket is kept open only for a keep-alive response of known length
        boolean keepAlive = lower.startsWith("http/1.1") && lower.indexOf("connection: close") == -1 || lower.indexOf("connection: keep-alive") != -1;
        if (!(keepAlive && contentLength >= 0))
        {
            reply[2] = new Boolean(true);
        }

        // Transfer-Encoding is read from the lower-case text, so "Chunked" also matches.
        String te = this.headerValue("transfer-encoding", lower, lower);
        byte[] body = te != null && te.indexOf("chunked") != -1 ? this.readChunked(in) : this.readBody(in, contentLength);
    
        // The status code sits at characters 9 to 11 of the status line, e.g. "http/1.1 303 see
        // other" gives 303; a header shorter than 12 characters is reported as 500.
        if (lower.length() >= 12)
        {
            int status = Integer.parseInt(lower.substring(9, 12));
            reply[0] = new Integer(status);
        }
        else
        {
            reply[0] = new Integer(500);
        }

        return body;
    }
}
