/*
 * Writes each downloaded slice into the local file at the path the pending FileMessage holds, and
 * reports progress or the end of the download. The FileMessage is found by the id in the slice
 * data. Its limit, pieceSize and received indexes build up across replies. finish ends a failed or
 * completed download.
 */
package com.zalvilix.wchat.handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvilix.wchat.message.FileMessage;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.Weimi;
import com.zalvilix.wchat.util.DebugConfig;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ScheduledFuture;

/**
 * One downloaded slice: written at its place in the local file, whose path the download calls
 * keep in FileMessage.msgId. When every slice is in, the download is finished.
 */
class GetFileRespHandler extends BasicRespHandler {

	@Override
	public void handle(Weimi.WeimiPacket packet) {
		WChatMessage.FileData data;
		try {
			data = WChatMessage.FileData.parseFrom(packet.getContent().toByteArray());
		} catch (InvalidProtocolBufferException e) {
			if (DebugConfig.DEBUG)
				System.out.println("GetFile 处理异常!");
			// A body that does not parse is dropped without a notice, and the pending entry and
			// its timer stay as they were.
			return;
		}
		String fileId = data.getId();
		FileMessage fileMessage = wChatStore.downloadFileMessage.get(fileId);
		if (fileMessage == null) {
			// Slices whose id has no pending download are ignored.
			return;
		}
		if (packet.getCode() != 200) {
			finish(fileMessage, new WeimiNotice(NoticeType.exception,
					new WChatException("download " + fileId + " failed", packet.getCode()), fileId));
			return;
		}
		try (RandomAccessFile file = new RandomAccessFile(fileMessage.msgId, "rw")) {
			if (fileMessage.hasReveive.isEmpty()) {
				// Before the first slice is written, the file is cut to zero length, so bytes of
				// an older file at that path cannot stay past the new content.
				file.setLength(0);
			}
			for (WChatMessage.DataSlice slice : data.getSliceList()) {
				if (fileMessage.limit == 0) {
					fileMessage.limit = slice.getLimit();
				}
				byte[] bytes = slice.getData().toByteArray();
				// every slice but the last has the piece size
				if (fileMessage.pieceSize == 0 || slice.getIndex() < slice.getLimit()) {
					fileMessage.pieceSize = Math.max(fileMessage.pieceSize, bytes.length);
				}
				// Offsets use the full piece size. With limit 3 and slices of 1024, 1024 and 300
				// bytes arriving in order, pieceSize becomes 1024 and the slices land at 0, 1024
				// and 2048. The last one does not change pieceSize.
				file.seek((long) (slice.getIndex() - 1) * fileMessage.pieceSize);
				file.write(bytes);
				// A re-sent index is recorded once, so duplicates do not count toward limit.
				if (!fileMessage.hasReveive.contains(slice.getIndex())) {
					fileMessage.hasReveive.add(slice.getIndex());
				}
			}
		} catch (IOException e) {
			finish(fileMessage, new WeimiNotice(NoticeType.exception,
					new WChatException("write " + fileMessage.msgId + " failed", e, 606), fileId));
			return;
		}
		if (fileMessage.hasReveive.size() < fileMessage.limit) {
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.downloadfileprogress, fileMessage, fileId));
		} else {
			if (DebugConfig.INFO)
				System.out.println("download " + fileId + " to " + fileMessage.msgId + " finished");
			finish(fileMessage, new WeimiNotice(NoticeType.downloadfile, fileMessage, fileId));
		}
	}

	private void finish(FileMessage fileMessage, WeimiNotice notice) {
		wChatStore.downloadFileMessage.remove(fileMessage.fileId);
		ScheduledFuture<?> t = wChatStore.tagTimeList.remove(fileMessage.fileId);
		if (t != null) {
			t.cancel(true);
		}
		NotifyCenter.clientNotifyChannel.add(notice);
	}
}
