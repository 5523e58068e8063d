/*
 * Carries one outgoing request for the message queue: its encoded body, the optional ids of the
 * messages it carries, a timeout tag and an optional file. Constructors set only the body and ids;
 * the tag and file are attached later by setters, and any field may stay null.
 */
package com.zalvilix.wchat.util;

import java.util.List;

public class MessageEntity {
    private List<String> msgId;
    private byte[] httpBody;

    private String timeoutTag;

    private FileEntity fileEntity;

    public MessageEntity(){
    }

    public MessageEntity(byte[] httpBody){
        this.httpBody = httpBody;
    }


    public MessageEntity(List<String> msgId, byte[] httpBody){
        this.msgId = msgId;
        this.httpBody = httpBody;
    }

    public List<String> getMsgId(){
        return this.msgId;
    }

    public byte[] getHttpEntity(){
        return this.httpBody;
    }

    public String getTimeoutTag() {
        return timeoutTag;
    }

    public FileEntity getFileEntity() {
        return fileEntity;
    }

    public void setTimeoutTag(String timeoutTag) {
        this.timeoutTag = timeoutTag;
    }

    public void setFileEntity(FileEntity fileEntity) {
        this.fileEntity = fileEntity;
    }
}
