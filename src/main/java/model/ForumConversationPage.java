/*
 * A page of a module's conversations, held as a list.
 */
package model;

import java.util.List;

public class ForumConversationPage
{
    public List<ForumConversation> conversations;
}
