/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service;

import java.util.List;

import kd.bos.message.api.MessageChannels;
import kd.bos.workflow.engine.msg.info.MessageAttachment;

public class MessageContentDO {
    MessageChannels messageChannel;
    String channelNumber;
    String messageContent;
    String receiverEmail;
    List<String> duplicateReceiverEmail;
    List<String> duplicateReceiverPhone;
    List<String> emailCrList;
    List<String> emailSrList;
    Object userId;
    MessageAttachment messageAttachment;
    String emailTitle;
    String boType;

    public void setMessageChannel(MessageChannels messageChannel) {
        this.messageChannel = messageChannel;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setReceiverEmail(String receiverEmail) {
        this.receiverEmail = receiverEmail;
    }

    public void setDuplicateReceiverEmail(List<String> duplicateReceiverEmail) {
        this.duplicateReceiverEmail = duplicateReceiverEmail;
    }

    public void setDuplicateReceiverPhone(List<String> duplicateReceiverPhone) {
        this.duplicateReceiverPhone = duplicateReceiverPhone;
    }

    public void setEmailCrList(List<String> emailCrList) {
        this.emailCrList = emailCrList;
    }

    public void setEmailSrList(List<String> emailSrList) {
        this.emailSrList = emailSrList;
    }

    public void setUserId(Object userId) {
        this.userId = userId;
    }

    public void setMessageAttachment(MessageAttachment messageAttachment) {
        this.messageAttachment = messageAttachment;
    }

    public void setEmailTitle(String emailTitle) {
        this.emailTitle = emailTitle;
    }

    public void setBoType(String boType) {
        this.boType = boType;
    }
}
