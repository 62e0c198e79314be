/*
 * Runs a ConnectionBase on its own daemon thread and trades buffers with a RemoteChannel: outgoing
 * buffers come from the channel, filled ones are queued back to it, and replies go to it wrapped
 * in a Response.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.Response;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.sql.common.ConnectionBase;
import com.valsalia.sql.common.SocketLayer;

import java.sql.SQLException;

public class RemoteChannelReader extends ConnectionBase{
	private RemoteChannel pipe;

	protected boolean isComplete() {
		return false;
	}
	protected GrowableByteArrayStream getOutputBuffer() {
		return pipe.nextBuffer();
	}
	protected void send(GrowableByteArrayStream buf) {
		pipe.enqueue(buf);
	}
	protected void sendBytes(byte[] in,int start,int len,GrowableByteArrayStream buf) {
		pipe.putReply(new Response(in,start,len,buf));
	}
	protected boolean canRead() {
		// Also counts as readable while the channel still has pending data.
		return super.canRead()||pipe.hasPending();
	}
	public void register() {
		super.register();
		pipe.attach(this);
	}
	public RemoteChannelReader(RemoteChannel remoteChannel,SocketLayer layer)throws SQLException{
		super(layer);
		// pipe is set before initialize() and the thread start, so the overrides that use it find
		// it set if they run then.
		pipe=remoteChannel;
		initialize();
		Thread t=new Thread(this);
		t.setDaemon(true);
		t.start();
	}
	protected int adjustIndex(int i) {
		return i;
	}
}
