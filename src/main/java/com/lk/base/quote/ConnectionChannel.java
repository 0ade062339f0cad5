/*
 * Sends length-framed requests over one TCP socket and reads framed replies, each optionally
 * gzipped and RC4-encrypted as the request's flag selects. sendSync writes a frame and then blocks
 * in readResponse for the reply. sendAsync registers the callback with the shared Session and
 * writes the frame; a ReaderThread then reads every later reply, picks a topic for it and hands it
 * to that topic's handler through ConnectionManager.dispatch. Both paths share one socket, one
 * Cipher and the running flag. Without keepAlive, each sendAsync adds a pending reply, the first
 * one opens the socket, and the reader closes it once the count drops to zero.
 */
package com.lk.base.quote;

import com.hc.hctrader.util.AppLog;
import com.lk.quote.market.callback.ResponseCallback;
import com.lk.quote.market.error.MarketException;
import com.lk.base.quote.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class ConnectionChannel {
	/**
	 * Its bytes in the configured charset form the RC4 key for both directions.
	 */
	private final String rc4Key = "RC4_KEY_PLACEHOLDER";

	private String host = null;
	private int port = 0;
	private Socket socket = null;
	/**
	 * Starts true and is cleared by the first sendAsync; after that sendSync is refused, because
	 * the reader thread is consuming replies on the same input stream.
	 */
	private boolean async = true;

	private Cipher cipher;
	private SecretKeySpec keySpec;
	private String charset;
	/**
	 * Captured from ConnectionManager when the channel is built, so a session set there later is
	 * not seen here; if it is null, the reader drops every reply.
	 */
	private Session session;
	private ReaderThread readerThread;
	/**
	 * Volatile because close() can clear it on another thread while the reader loop polls it.
	 */
	private volatile boolean running;
	/**
	 * When false, the socket lives only while async replies are pending.
	 */
	private boolean keepAlive;
	/**
	 * Counts outstanding async requests without keepAlive; it changes only while this channel's
	 * lock is held.
	 */
	private int pendingCount;

	public ConnectionChannel(String host, int port, boolean keepAlive) {
		this.host = host;
		this.port = port;
		// The charset comes from MarketTopics and is used for request bodies, the key and reply
		// text.
		this.charset = ConnectionManager.getInstance().getTopics().getCharset();
		session = ConnectionManager.getInstance().getSession();
		
		try {
			this.cipher = Cipher.getInstance("RC4");
			this.keySpec = new SecretKeySpec(this.rc4Key.getBytes(this.charset), "RC4");
		} catch (Exception e) {
			// On any failure the cipher stays null, and encrypt and decrypt then return null.
			AppLog.error("No Cipher found for RC4");
		}
		
		this.keepAlive = keepAlive;
		this.pendingCount = 0;
		this.running = true;
	}

	public void connect() throws IOException {
		this.socket = new Socket(host, port);
		// Reset so that a reader started after a close() runs again.
		running = true;
	}

	public void close() {
		// Clearing running ends the reader loop, and closing the socket makes a read blocked there
		// fail with an IOException. Nulling readerThread lets the next sendAsync start a fresh
		// reader.
		running = false;
		readerThread = null;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			AppLog.error(e);
		}
	}

	public synchronized Response sendSync(Request r)
			throws IOException, MarketException {
		// async is false once sendAsync has run, so this guard keeps a blocking read from racing
		// the reader thread for the same replies.
		if (!async) {
			throw new MarketException("Connection is already in async mode!");
		}
		byte[] payload = r.getBody().getBytes(this.charset);
		final short type = r.getType();
		final short flag = r.getFlag();
		OutputStream os = this.socket.getOutputStream();
		
		// flag 1: zip, 2: encrypt, 3: encrypt then zip
		switch (r.getFlag()) {
		case 1:
			payload = ByteUtils.gzip(payload);
			break;
		case 2:
			payload = encrypt(payload);
			break;
		case 3:
			// Flag 3 encrypts first and then gzips the ciphertext; readResponse undoes this by
			// unzipping and then decrypting.
			payload = ByteUtils.gzip(encrypt(payload));
			break;
		default:
		}

		final int payloadSize = payload.length;
        // The frame is a 12-byte header plus the payload. For example, a 5-byte payload gives a
        // 17-byte frame whose leading int is 13, the count of bytes that follow it. That leading
        // int is written big-endian, which is ByteBuffer's default order.
        int len = 12 + payloadSize;
        ByteBuffer commandBuffer = ByteBuffer.allocate(len);

        // frame: remaining length, payload length, type, flag, payload
        commandBuffer.putInt(8 + payloadSize)
        	.put(ByteUtils.intToBytes(payloadSize))
        	.put(ByteUtils.shortToBytes(type))
        	.put(ByteUtils.shortToBytes(flag))
        	.put(payload);
        os.write(commandBuffer.array());

		AppLog.info("Delivering Request:" + r.getBody() + ", Type:" + r.getType()
				+ ", Flag:" + r.getFlag());

		os.flush();

		// Takes the very next frame on the socket as this request's reply, with no matching by ID
		// or topic.
		return readResponse();
	}

	public byte[] encrypt(byte[] payload) {
		try {
			if (cipher != null) {
				// The one Cipher serves the sending threads and the reader thread; used at once it crashes natively.
				synchronized (cipher) {
				// Re-initialising before each message restarts the RC4 keystream, so every message
				// is encrypted from the start of the key and can be decrypted on its own.
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				return cipher.update(payload);
				}
			}
		} catch (InvalidKeyException e) {
			AppLog.errorWithThrowable("Invalid key: ", e);
		}

		return null;
	}

	public byte[] decrypt(byte[] payload) {
		try {
			if (cipher != null) {
				synchronized (cipher) {
				// The keystream restarts here too, so each reply is decrypted independently of
				// earlier ones.
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
				return cipher.update(payload);
				}
			}
		} catch (InvalidKeyException e) {
			AppLog.errorWithThrowable("Invalid key: ", e);
		}

		return null;
	}

	public synchronized void sendAsync(Request r, ResponseCallback callback)
			throws IOException {
		// Without keepAlive, the first pending request opens a fresh socket and each request adds
		// to pendingCount, which the reader lowers as replies finish. With keepAlive the socket is
		// used as is, so connect() must have been called first.
		if (!keepAlive) {
			if (pendingCount == 0) {
				connect();
			}
			pendingCount++;
		}

		// The reader is started lazily on the first async send, and again after close() has
		// cleared it.
		if (readerThread == null) {
			readerThread = new ReaderThread();
			readerThread.start();
		}

		byte[] payload = r.getBody().getBytes(this.charset);
		final short type = r.getType();
		final short flag = r.getFlag();

		// flag 1: zip, 2: encrypt, 3: encrypt then zip
		switch (r.getFlag()) {
		case 1:
			payload = ByteUtils.gzip(payload);
			break;
		case 2:
			payload = encrypt(payload);
			break;
		case 3:
			payload = ByteUtils.gzip(encrypt(payload));
			break;
		default:
		}

		final int payloadSize = payload.length;
        int len = 12 + payloadSize;
        ByteBuffer commandBuffer = ByteBuffer.allocate(len);

        // frame: remaining length, payload length, type, flag, payload
        commandBuffer.putInt(8 + payloadSize)
        	.put(ByteUtils.intToBytes(payloadSize))
        	.put(ByteUtils.shortToBytes(type))
        	.put(ByteUtils.shortToBytes(flag))
        	.put(payload);

		AppLog.info("Delivering Request:" + r.getBody() + ", Type:" + r.getType()
				+ ", Flag:" + r.getFlag() + ", addr:" + this.socket.getInetAddress() + ", port:" + this.socket.getPort());

		if (callback != null) {
			// The callback is registered before the write so that a fast reply can find it. It is
			// keyed by request ID while the reader looks handlers up by reply topic, so the two
			// must be equal for the callback to run.
			this.session.registerHandler(r.getRequestId(), callback);
		}
		
		// Perform the write
		this.socket.getOutputStream().write(commandBuffer.array());
		this.socket.getOutputStream().flush();
		// From here on sendSync throws, because replies belong to the reader thread.
		async = false;
	}
	
	/**
	 * InputStream.read may return fewer bytes than asked for, so this loops until the buffer is
	 * full or the stream ends.
	 */
	private void readFully(byte[] buffer, InputStream is) throws IOException {
		// This is a blocking reading
		int cnt = 0;
		final int total = buffer.length;
		while (cnt < total) {
			final int readn = is.read(buffer, cnt, total - cnt);
			if (readn == -1) {
				// Closing at end of stream also stops the reader loop before the exception reaches
				// it.
				close();
				throw new IOException("Connection closed!");
			}
			cnt += readn;
		}
	}

	/**
	 * Discards count bytes in chunks of at most 8192, so the next read starts at the following
	 * frame.
	 */
	private void skipFully(int count, InputStream is) throws IOException {
		byte[] chunk = new byte[8192];
		int cnt = 0;
		while (cnt < count) {
			final int readn = is.read(chunk, 0, Math.min(chunk.length, count - cnt));
			if (readn == -1) {
				close();
				throw new IOException("Connection closed!");
			}
			cnt += readn;
		}
	}

	private Response readResponse() throws IOException {
		Response r = null;
		if (socket == null) {
			running = false;
			throw new IOException("Connection closed!");
		}

		InputStream is = socket.getInputStream();

		// read erlangLength
		byte[] erlangLengthBytes = new byte[4];
		readFully(erlangLengthBytes, is);
		// The first 4 bytes give the size of the rest of the frame, matching the int the senders
		// write first.
		int erlangLength = ByteUtils.readBigEndianInt(erlangLengthBytes, 0);

		// read data by expected erlangLength
		byte[] buffer;

		try {
			buffer = new byte[erlangLength];
		} catch (OutOfMemoryError e) {
			// A length too large to allocate is logged and its bytes are skipped, which keeps the
			// stream aligned. Null is returned and the reader loop moves on to the next frame.
			AppLog.errorWithThrowable("Out of memory, invalid erlangLength: " + erlangLength, e);
			skipFully(erlangLength, is);
			return r;
		}

		readFully(buffer, is);

		// Inside the frame, the payload length sits at offset 0, the type at 4, the flag at 6 and
		// the payload from 8. For example, a 13-byte frame with length 5 carries payload bytes 8
		// to 12.
		int payloadLenth = ByteUtils.readLittleEndianInt(buffer, 0);
		ByteBuffer payloadBytes;

		try {
			payloadBytes = ByteBuffer.allocate(payloadLenth);
		} catch (OutOfMemoryError e) {
			AppLog.errorWithThrowable("Out of memory, invalid payloadLenth: " + payloadLenth, e);
			return r;
		}

		short type = ByteUtils.readShort(buffer, 4);
		short flag = ByteUtils.readShort(buffer, 6);
		r = new Response();
		r.setType(type);
		r.setFlag(flag);

		// payloadLenth must not exceed erlangLength minus 8, or this put throws.
		payloadBytes.put(buffer, 8, payloadLenth);

		// flag 0: plain, 1: zipped, 2: encrypted, 3: encrypted then zipped
		switch (flag) {
		case 0:
			r.setPayload(payloadBytes.array());
			break;
		case 1:
			r.setPayload(ByteUtils.gunzip(payloadBytes.array()));
			break;
		case 2:
			r.setPayload(decrypt(payloadBytes.array()));
			break;
		case 3:
			// Reverses the sender's flag 3 order: unzip first, then decrypt.
			r.setPayload(decrypt(ByteUtils.gunzip(payloadBytes.array())));
			break;
		default:
		}

		// The content is the decoded payload as text, in the same charset used for request bodies.
		r.setContent(new String(r.getPayload(), charset));
		AppLog.info("Response：" + r.getContent() + ", type: " + r.getType());

		return r;
	}

	/**
	 * The reader thread that reads responses and dispatches them to their handlers
	 */
	private class ReaderThread extends Thread {
		/**
		 * Kept as a field so the catch blocks can tell whether this pass got as far as building a
		 * response.
		 */
		private Response response;
		
		public ReaderThread() {
			
		}

		private String extractTopic(JSONArray jsonArray) throws JSONException {
			return jsonArray.getString(1);
		}
		
		private short extractCommand(JSONArray array) throws JSONException {
			// We only care about the int command
			return (short)array.getInt(0);
		}

		@Override
		public void run() {
			// Runs until running is cleared by a failed read, by an outside close(), or by the
			// last pending reply when keepAlive is off.
			while (running) {
				try {
					// Reset on each pass so that a failure below is not attached to the previous
					// reply.
					response = null;
					response = readResponse();
					if (response == null) {
						// An oversized frame was skipped, so there is nothing to dispatch.
						continue;
					}

					byte[] buffer = response.getPayload();
					String contents = new String(buffer, charset);
					// pick the topic the response is dispatched under
					switch (response.getType()) {
					// Type 2 replies route by the int command at index 0; for example, command
					// 3003 goes to the order reply topic. Other commands use the topic at index 1.
					case 2: {
						JSONArray jsonArray = new JSONArray(contents);
						short command = extractCommand(jsonArray);
						
						switch (command) {
						case 3000:
						case 3003:
							response.setTopic("com.lk.cheetah.connector.order_reply");
							break;
						case 10002:
							response.setTopic("com.lk.cheetah.connector.notification_reply");
							break;
						default:
							// client-specified topic
							response.setTopic(extractTopic(jsonArray));
						}
						
						break; }
					case 4:
					case 10:
						response.setTopic("com.lk.cheetah.connector.heart_beat");
						break;
					case 9:
					case 110:
					case 111:
					case 112:
					case 113:
					// These types carry their topic at index 0 rather than at index 1.
					case 255: {
						JSONArray jsonArray = new JSONArray(contents);
						response.setTopic(jsonArray.getString(0));
						break; }
					case 103:
					{
						try {
							JSONArray jsonArray = new JSONArray(contents);
							response.setTopic(jsonArray.getString(1));
						} catch (JSONException e) {
							// Unparsable type 103 replies go to the market reply topic, which
							// setSession binds to the registry's realtime listener.
							response.setTopic("com.lk.cheetah.connector.market_reply");
						}
						break;
					}
					case 251:
						response.setTopic("com.lk.cheetah.connector.recent_market_reply");
						break;
					default:
						JSONArray jsonArray = new JSONArray(contents);
						response.setTopic(extractTopic(jsonArray));
					}

				} catch (IOException e) {
					// IO and JSON failures become a failed response and still fall through to the
					// handler lookup below, under whatever topic the response carries.
					if (response == null) {
						response = new Response();
					}
					response.setSuccess(false);
					response.setMessage("网络异常，请检查网络！");
					response.setException(e);

					ConnectionManager.getInstance().reportError("error process response with Exception:", e);
				} catch (JSONException e) {

					if (response == null) {
						response = new Response();
					}
					response.setSuccess(false);
					response.setMessage("服务端数据返回解析出错！");
					response.setException(e);

					ConnectionManager.getInstance().reportError("error process response with Exception:", e);
				} catch (Exception e) {
					AppLog.errorWithThrowable("Unknown Exception:", e);
					if (response != null) {
						response.setException(e);
					}

					ConnectionManager.getInstance().reportError("error process response with Exception:", e);
					// Other exceptions are reported but never dispatched.
					continue;
				} 
				
				// Without a session no handler can be looked up, so the reply is dropped.
				if (session == null) {
					continue;
				}

				final ResponseCallback handler = session.getHandler(response
						.getTopic());
				if (handler == null) {
					AppLog.error("No handler found for request:"
							+ response.getTopic() + ", "
							+ response.getContent());
					continue;
				}

				// parseStatus runs on this thread before dispatch and decides whether the topic's
				// handler stays registered.
				final boolean finished = handler.parseStatus(response);
				// Copied because response is overwritten on the next pass, possibly before the
				// dispatcher has run onResponse.
				final Response current = response;

				// The runnable is dropped if no Dispatcher has been set on ConnectionManager.
				ConnectionManager.getInstance().dispatch(new Runnable() {
					@Override
					public void run() {
						try {
							handler.onResponse(current);
						} catch (Exception e) {
							AppLog.errorWithThrowable("Error process response. ",
									e);
						}
					}
				});

				if (!finished) {
					continue;
				}

				// A finished exchange frees its topic, so later replies under that topic find no
				// handler until one is registered again.
				session.unregisterHandler(response.getTopic());
				
				if (!keepAlive) {
					// Takes the same lock as sendAsync, so no send can bump pendingCount between
					// this decrement and the close. For example, with two pending, the first
					// finished reply leaves 1 and reading goes on; the second reaches 0, closes
					// the socket and ends the thread.
					synchronized (ConnectionChannel.this) {
						if (--pendingCount > 0) {
							continue;
						}
						
						close();
						break;
					}
				}
			}
		}
	}
}
