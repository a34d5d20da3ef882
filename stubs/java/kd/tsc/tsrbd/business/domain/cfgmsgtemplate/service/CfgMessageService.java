/* Stand-in of the sibling module kd.tsc.tsrbd, written from this module's calls. */
package kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.Host;
import kd.bos.message.api.MessageChannels;

/** Sending messages: one {@code message <channel> <JSON>} record line per message. */
public class CfgMessageService {
    public static void sendMessage(List<MessageContentDO> messages) {
        for (MessageContentDO msg : messages) {
            boolean email = msg.messageChannel == MessageChannels.EMAIL;
            List<String> receivers = new ArrayList<>();
            if (email && msg.receiverEmail != null) {
                receivers.add(msg.receiverEmail);
            }
            List<String> duplicates = email ? msg.duplicateReceiverEmail : msg.duplicateReceiverPhone;
            receivers.addAll(duplicates == null ? List.of() : duplicates);
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("channelNumber", msg.channelNumber);
            line.put("receivers", receivers);
            line.put("cc", msg.emailCrList == null ? List.of() : msg.emailCrList);
            line.put("title", msg.emailTitle);
            line.put("content", msg.messageContent);
            line.put("attachments", msg.messageAttachment == null ? List.of() : msg.messageAttachment.getFileNames());
            Host.record("message " + msg.messageChannel + " " + JSON.toJSONString(line, SerializerFeature.WriteMapNullValue));
        }
    }

    /** The channel number of a message channel id (the stand-in's channels are numbered by their id). */
    public static void setChannelNumber(long channelId, MessageContentDO msg) {
        msg.channelNumber = String.valueOf(channelId);
    }
}
