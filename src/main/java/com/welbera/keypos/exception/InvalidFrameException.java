package com.welbera.keypos.exception;

/**
 * The response is shorter than a status word, or not the length the command expects.
 */
public class InvalidFrameException extends MyCommandException {

	public InvalidFrameException() {
		// 数据帧无效, Command.FRAME_INVALID
		super(-0x0001);
	}
}
