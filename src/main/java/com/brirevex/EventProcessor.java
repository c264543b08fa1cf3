package com.brirevex;

import com.rj.common.database.DatabaseUtil;
import com.rj.common.database.DatabaseUtil.DatabaseOperation;
import com.rj.common.database.ResultSetParser;
import com.rj.common.mail.MailSender;

import java.sql.Connection;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

/**
 * Runs the event actions of tblEventActions that match an event, in nExecutionOrder. An action
 * field that is empty (or 'null') matches any value; otherwise it must equal the event field,
 * ignoring case, or match it as a whole when fRegexMatch is set. strDataCondition is tested the
 * same way against the event data, or against each part of it when strDataSeperator is given.
 * The search stops at the first matching action unless it has fContinueSearchForMatches set.
 * strActionType Mail sends the event record by mail (strActionData "server###from###to###subject");
 * Command runs the command line in strActionData.
 */
public class EventProcessor
{
    Logger logger = null;
    Connection connection = null;

    public EventProcessor(Logger logger)
    {
        this.logger = logger;
    }

    public void setConnection(Connection connection)
    {
        this.connection = connection;
    }

    public void process(EventRecord record) throws MessagingException
    {
        ResultSetParser actions = DatabaseUtil.execute(connection, "SELECT * FROM tblEventActions ORDER BY nExecutionOrder", DatabaseOperation.Query);
        while(actions.next())
        {
            if(matches(actions, record))
            {
                runAction(actions.getString("strActionType"), actions.getString("strActionData"), record);
                if(!BooleanParser.parse(actions.getString("fContinueSearchForMatches")))
                    return;
            }
        }
    }

    boolean matches(ResultSetParser action, EventRecord record)
    {
        Boolean regex = BooleanParser.parse(action.getString("fRegexMatch"));
        for(String field : EventRecord.FIELDS)
        {
            if(!field.equals("strData") && !matches(action.getString(field), record.fields.get(field), regex))
                return false;
        }
        String condition = action.getString("strDataCondition");
        if(isAny(condition))
            return true;
        String separator = action.getString("strDataSeperator");
        String data = record.fields.get("strData");
        for(String part : isAny(separator) ? new String[] {data} : data.split(Pattern.quote(separator)))
        {
            if(matches(condition, part, regex))
                return true;
        }
        return false;
    }

    boolean matches(String condition, String value, Boolean regex)
    {
        if(isAny(condition))
            return true;
        return regex ? value.matches(condition) : value.equalsIgnoreCase(condition);
    }

    boolean isAny(String condition)
    {
        return condition == null || condition.isEmpty() || condition.equalsIgnoreCase("null");
    }

    void runAction(String actionType, String actionData, EventRecord record) throws MessagingException
    {
        logger.info("EventProcessor:: Running " + actionType + " action for record:" + record.text);
        if(actionType.equalsIgnoreCase("Mail"))
        {
            String[] mail = actionData.split("###", 4);
            MailSender.sendMail(mail[0], mail[1], mail[2], "", "", mail[3], record.text);
        }
        else if(actionType.equalsIgnoreCase("Command"))
        {
            Integer exitCode = CommandRunner.runCommand(actionData, null, null);
            logger.info("EventProcessor:: Command " + actionData + " exited with " + exitCode);
        }
        else
        {
            logger.warning("EventProcessor:: Unknown action type:" + actionType);
        }
    }
}
