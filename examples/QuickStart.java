/*
 * The SDK's example: create a conversation, stream the agent's reply to a question, print the final
 * answer, interrupt the conversation and close the client.
 *
 * Run after the build, from the project root (apiKey and base URL from TAO_AGENT_API_KEY and
 * TAO_AGENT_BASE_URL):
 *   java -cp "target/classes:$(cat target/classpath.txt)" examples/QuickStart.java <appKey> <appSecret> <question...>
 */

import com.taobao.agent.light.sdk.client.OpenTaoAgentClient;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.model.AgentInput;
import com.taobao.agent.light.sdk.model.AgentMessage;
import com.taobao.agent.light.sdk.model.AgentMessageType;
import com.taobao.agent.light.sdk.model.AgentMsgRole;
import com.taobao.agent.light.sdk.model.CreateConversationRequest;
import com.taobao.agent.light.sdk.model.InterruptConversationRequest;
import com.taobao.agent.light.sdk.util.AgentOutputUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Needs at least two arguments; with fewer, copyOfRange or the args[0] and args[1] lookups throw
 * before any request is sent.
 */
public class QuickStart {

    public static void main(String[] args) {
        String question = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // The client is closed when the block ends, before the catch below runs, whether the calls
        // succeeded or threw.
        try (OpenTaoAgentClient client = OpenTaoAgentClient.builder().appKey(args[0]).appSecret(args[1]).build()) {
            String conversationId = client.createConversation(new CreateConversationRequest()).getConversationId();
            System.out.println("conversation: " + conversationId);

            // A fresh random UUID gives the message its own id; the type is the string value of
            // LLM_MESSAGE.
            AgentMessage userMessage = AgentMessage.builder()
                .id(UUID.randomUUID().toString())
                .type(AgentMessageType.LLM_MESSAGE.getValue())
                .role(AgentMsgRole.USER)
                .content(question)
                .build();
            AgentInput input = AgentInput.builder()
                .conversationId(conversationId)
                .messages(Collections.singletonList(userMessage))
                .build();
            // Each output is printed as it arrives; filterFinalAnswer's messages have their
            // contents joined in order, giving an empty string when there are none. block() waits
            // for the end of the stream, so the interrupt below runs only after the reply is
            // complete.
            String answer = AgentOutputUtils.filterFinalAnswer(client.streamCall(input)
                    .doOnNext(output -> System.out.println("output: " + output)))
                .map(AgentMessage::getContent)
                .collect(Collectors.joining())
                .block();
            System.out.println("final answer: " + answer);

            // The interrupt's response is discarded; only its conversation id is printed.
            client.interruptSession(InterruptConversationRequest.builder().conversationId(conversationId).build());
            System.out.println("interrupted: " + conversationId);
        } catch (SdkException e) {
            System.out.println("error " + e.getStatusCode() + " " + e.getErrCode() + ": " + e.getErrMsg());
        }
    }
}
