/*
 * Talks to one MCP tool server over JSON-RPC 2.0. It either starts a child process and exchanges
 * newline-delimited JSON on its stdin and stdout, or POSTs each message to an HTTP endpoint that
 * replies with plain JSON or a server-sent event stream. The constructor runs the initialize
 * handshake, after which request and tools can be called, and close tears everything down. Every
 * call shares one deadline fixed at construction and an optional cancellation control, and every
 * read is capped at LIMIT bytes.
 */
package com.zennetec.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor closes itself when it fails, so callers only need to close a client that was
 * built successfully.
 */
public final class McpClient implements AutoCloseable{
    /**
     * LIMIT is 4 << 20 = 4,194,304 bytes. It caps a single line, a response body, an SSE stream
     * and the accumulated tool list.
     */
    public static final String VERSION="2025-11-25"; public static final int LIMIT=4<<20;
    /**
     * deadline is an absolute System.nanoTime value set once, so all requests of one client draw
     * on the same time budget.
     */
    private final JSONObject server; private final AiRunControl control; private final long deadline; private Process process; private Thread stdoutReader,stderrReader;
    /**
     * lines passes stdout lines from the reader thread to request, and an empty string marks end
     * of stream or a read failure. protocol starts as VERSION and is then replaced by the server's
     * version. active lets close abort an in-flight HTTP call.
     */
    private final BlockingQueue<String> lines=new ArrayBlockingQueue<>(128); private int sequence; private String session,protocol=VERSION; private volatile HttpURLConnection active;
    /**
     * timeout_ms is multiplied as a long, so 30000 ms becomes 30,000,000,000 ns without int
     * overflow. Any transport other than stdio leaves process null, and request treats that as
     * HTTP.
     */
    public McpClient(JSONObject server,AiRunControl control)throws Exception{this.server=server;this.control=control;deadline=System.nanoTime()+server.getInt("timeout_ms")*1_000_000L;try{if(server.getString("transport").equals("stdio")){List<String>c=new ArrayList<>();c.add(server.getString("command"));JSONArray a=server.optJSONArray("args");
    // args entries and env values must be strings, and env entries are added on top of the
    // inherited environment.
    if(a!=null)for(int i=0;i<a.length();i++)c.add(a.getString(i)); ProcessBuilder b=new ProcessBuilder(c); JSONObject e=server.optJSONObject("env"); if(e!=null)for(String k:e.keySet())b.environment().put(k,e.getString(k));
    // put blocks while all 128 queue slots are full, which holds back the child's output. On end
    // of stream the sentinel is queued and the thread exits. stderr is read and discarded so the
    // child cannot stall on a full pipe.
    process=b.start(); stdoutReader=new Thread(()->{try(InputStream in=process.getInputStream()){for(String line;;){line=boundedLine(in);lines.put(line==null?"":line);if(line==null)return;}}catch(Exception x){lines.offer("");}},"mcp-stdout"); stdoutReader.setDaemon(true); stdoutReader.start(); stderrReader=new Thread(()->{try{byte[]d=new byte[4096];while(process.getErrorStream().read(d)>=0);}catch(Exception x){}},"mcp-stderr"); stderrReader.setDaemon(true); stderrReader.start();}
    // initialize goes out before protocol is overwritten, so its header still carries VERSION. A
    // server whose version is unsupported or that has no tools capability fails construction.
    JSONObject result=request("initialize",new JSONObject().put("protocolVersion",VERSION).put("capabilities",new JSONObject()).put("clientInfo",new JSONObject().put("name","AutoGG").put("version","0.2.27")),false); protocol=result.optString("protocolVersion"); if(!supported(protocol))throw new IOException("MCP 协议版本不兼容: "+protocol);if(result.optJSONObject("capabilities")==null||!result.getJSONObject("capabilities").has("tools"))throw new IOException("MCP 服务不提供工具");request("notifications/initialized",new JSONObject(),true);}catch(Exception x){close();throw x;}}
    /**
     * Only three version strings are accepted. An empty string from a reply without
     * protocolVersion is rejected.
     */
    public static boolean supported(String available){return available.equals(VERSION)||available.equals("2025-06-18")||available.equals("2025-03-26");}
    /**
     * Checks cancellation, then converts the remaining time to milliseconds. A result of 0 or less
     * throws, and otherwise at least 1 is returned so a sub-millisecond remainder never becomes a
     * 0 timeout.
     */
    private int remaining()throws Exception{if(control!=null&&control.isCancelled())throw new AiRunControl.Cancelled();long ms=(deadline-System.nanoTime())/1_000_000;if(ms<=0)throw new IOException("MCP 调用超时；远端执行结果可能未知，不自动重试");return(int)Math.max(1,ms);}
    /**
     * Notifications still consume an id but omit the field. Over stdio, replies are polled in
     * slices of at most 100 ms so the deadline and cancellation are rechecked; server-initiated
     * requests get a -32601 error and other unmatched messages are skipped.
     */
    public JSONObject request(String method,JSONObject params,boolean notification)throws Exception{remaining();int id=++sequence;JSONObject message=new JSONObject().put("jsonrpc","2.0").put("method",method).put("params",params);if(!notification)message.put("id",id);JSONObject response=null;if(process==null){HttpURLConnection connection=(HttpURLConnection)new URL(server.getString("url")).openConnection();active=connection;
    // Every 50 ms the watcher checks the deadline and cancellation and, when either trips,
    // disconnects the connection to break a blocked read.
    AtomicBoolean done=new AtomicBoolean(); Thread watcher=new Thread(()->{while(!done.get()){if(System.nanoTime()>=deadline||control!=null&&control.isCancelled()){connection.disconnect();break;}try{Thread.sleep(50);}catch(InterruptedException x){return;}}},"mcp-http-deadline");watcher.setDaemon(true);watcher.start();
    // Redirects are not followed, and fixed-length streaming sends exactly the UTF-8 byte count of
    // the payload.
    try{connection.setInstanceFollowRedirects(false);connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setConnectTimeout(remaining());connection.setReadTimeout(remaining());headers(connection);byte[]payload=message.toString().getBytes(StandardCharsets.UTF_8);connection.setFixedLengthStreamingMode(payload.length);try(OutputStream out=connection.getOutputStream()){out.write(payload);}
    // Consecutive data: lines are joined until a blank line ends an event. Events carrying a
    // method or another id are skipped. Bytes are counted across all lines, so 3 MB of unrelated
    // events plus a 2 MB reply exceed the cap. The finally block stops the watcher and releases
    // the connection whatever the outcome.
    int status=connection.getResponseCode();remaining();if(status>=400)throw new IOException("MCP HTTP "+status);if(method.equals("initialize"))session=connection.getHeaderField("MCP-Session-Id");if(notification)return new JSONObject(); try(InputStream in=connection.getInputStream()){boolean sse=String.valueOf(connection.getContentType()).contains("text/event-stream");if(sse){StringBuilder data=new StringBuilder();int bytes=0;while(response==null){String line=boundedLine(in);remaining();if(line==null)break;bytes+=line.getBytes(StandardCharsets.UTF_8).length;if(bytes>LIMIT)throw new IOException("MCP 响应超过 4MB");if(line.startsWith("data:")){if(data.length()>0)data.append('\n');data.append(line.substring(5).trim());}else if(line.isEmpty()&&data.length()>0){JSONObject event=new JSONObject(data.toString());data.setLength(0);if(event.opt("id") instanceof Number&&event.getInt("id")==id&&!event.has("method"))response=event;}}if(response==null)throw new IOException("MCP SSE 缺少对应响应");}else{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]buffer=new byte[8192];for(int count;(count=in.read(buffer))>=0;){remaining();if(out.size()+count>LIMIT)throw new IOException("MCP 响应超过 4MB");out.write(buffer,0,count);}response=new JSONObject(out.toString("UTF-8"));}}}finally{done.set(true);watcher.interrupt();connection.disconnect();active=null;}}
    else{send(message);if(notification)return new JSONObject();while(response==null){String line=lines.poll(Math.min(100,remaining()),TimeUnit.MILLISECONDS);if(line==null)continue;if(line.isEmpty())throw new IOException("MCP 进程已退出或返回无效数据");JSONObject candidate=new JSONObject(line);if(candidate.opt("id")instanceof Number&&candidate.getInt("id")==id&&!candidate.has("method"))response=candidate;else if(candidate.has("id")&&candidate.has("method"))send(new JSONObject().put("jsonrpc","2.0").put("id",candidate.get("id")).put("error",new JSONObject().put("code",-32601).put("message","Client requests unsupported")));}}
    // Both transports meet here: the reply must say jsonrpc 2.0 and echo the numeric id, and an
    // error member becomes an IOException.
    if(!response.optString("jsonrpc").equals("2.0")||!(response.opt("id")instanceof Number)||response.getInt("id")!=id)throw new IOException("无效的 MCP JSON-RPC 响应");if(response.has("error"))throw new IOException("MCP 协议错误: "+response.getJSONObject("error").optString("message"));return response.getJSONObject("result");}
    /**
     * org.json escapes newlines inside strings, so each message stays on exactly one line.
     */
    private void send(JSONObject json)throws IOException{process.getOutputStream().write((json.toString()+"\n").getBytes(StandardCharsets.UTF_8));process.getOutputStream().flush();}
    /**
     * Configured headers are set first, so the fixed protocol headers override any header of the
     * same name.
     */
    private void headers(HttpURLConnection connection){JSONObject configured=server.optJSONObject("headers");if(configured!=null)for(String name:configured.keySet())connection.setRequestProperty(name,configured.getString(name));connection.setRequestProperty("Content-Type","application/json");connection.setRequestProperty("Accept","application/json, text/event-stream");connection.setRequestProperty("MCP-Protocol-Version",protocol);if(session!=null)connection.setRequestProperty("MCP-Session-Id",session);}
    /**
     * Follows nextCursor until it is empty. getString and getJSONObject throw for a tool without a
     * name or inputSchema. A repeated cursor is rejected to stop loops.
     */
    public JSONObject tools()throws Exception{JSONArray tools=new JSONArray();Set<String>cursors=new HashSet<>();String cursor="";int size=0;do{JSONObject page=request("tools/list",cursor.isEmpty()?new JSONObject():new JSONObject().put("cursor",cursor),false);JSONArray array=page.getJSONArray("tools");for(int i=0;i<array.length();i++){JSONObject tool=array.getJSONObject(i);tool.getString("name");tool.getJSONObject("inputSchema");tools.put(tool);}size+=array.toString().getBytes(StandardCharsets.UTF_8).length;if(size>LIMIT||tools.length()>1000)throw new IOException("MCP 工具列表超过 4MB 或 1000 项");cursor=page.optString("nextCursor");if(cursor.isEmpty())return new JSONObject().put("tools",tools);if(!cursors.add(cursor)||tools.length()>1000)throw new IOException("MCP 工具分页无效或过多");}while(true);}
    /**
     * Carriage returns are dropped so CRLF lines match. null comes back only when the stream ends
     * with nothing read, and decoding waits for the whole line so multibyte characters stay
     * intact.
     */
    public static String boundedLine(InputStream in)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();int value;for(;(value=in.read())!=-1&&value!='\n';){if(out.size()>=LIMIT)throw new IOException("MCP 行超过 4MB");if(value!='\r')out.write(value);}if(value==-1&&out.size()==0)return null;return out.toString("UTF-8");}
    /**
     * Interrupting does not end a blocking stream read, so closing the process streams is what
     * releases the reader threads.
     */
    @Override public void close(){HttpURLConnection current=active;if(current!=null)current.disconnect(); if(stdoutReader!=null)stdoutReader.interrupt(); if(stderrReader!=null)stderrReader.interrupt(); if(process!=null){process.destroy(); try{Process.class.getMethod("destroyForcibly").invoke(process);}catch(Exception ignored){} try{process.getOutputStream().close();process.getInputStream().close();process.getErrorStream().close();}catch(Exception ignored){}}
        // A DELETE with one-second timeouts ends an established session, and errors are ignored so
        // close never throws.
        if(session!=null)try{HttpURLConnection c=(HttpURLConnection)new URL(server.getString("url")).openConnection();c.setRequestMethod("DELETE");c.setConnectTimeout(1000);c.setReadTimeout(1000);headers(c);c.getResponseCode();c.disconnect();}catch(Exception ignored){}}
}
