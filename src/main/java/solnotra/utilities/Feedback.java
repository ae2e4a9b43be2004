package solnotra.utilities;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEInstance;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a utility that sends a feedback report via a website.
 * It should only be used in a secure environment as the "From" name and email address
 * is hardcoded.
 */
public class Feedback
{

	/**
	 * Shared across all calls in the JVM; -1 makes the first call look more than an hour old.
	 */
	static long lastemailsend = -1;

	/**
	 * Sends an email to the generic ZPE Feedback agent on the return email address provided.
	 * @param message the content of the message to send.
	 * @param returnEmail the return email address supplied by the user
	 * @return True if the message has been sent successfully
	 * @throws Exception if the method has been called too frequently, the URL could not be generated or the method could not be called for other reasons
	 */
	public static boolean sendFeedback(String message, String returnEmail) throws Exception
	{
		long timesince = System.currentTimeMillis() - lastemailsend;

		// Updated before the check, so a rejected call also restarts the one-hour window.
		lastemailsend = System.currentTimeMillis();
		// 1000 * 60 * 60 = 3,600,000 ms, one hour.
		if(timesince < 1000L * 60L * 60L) //3600000L 1 hour
		{
			throw new Exception("You have already sent feedback within the last hour.");
		}
		
		// Used as the return address when returnEmail is null.
		String addon = "&email=feedback@mail.example";
		String path = ZPEInstance.FEEDBACK_PATH;
        try
        {
            if(returnEmail != null)
                addon = "&email="+ URLEncoder.encode(returnEmail, StandardCharsets.UTF_8);
            path += "&subject=ZPE%20feedback&name=ZPE%20Feedback%20Agent" + addon;

        } catch (Exception ex)
        {
            throw new Exception("Your feedback could not be sent at this time due to an error creating the URL.");
        }
		
		String returnvalue;

        Map<String, String> args = new HashMap<>();
        args.put("message", message);

		try
		{
			returnvalue = HelperFunctions.makePOSTRequest(path, args);
		}
		catch(Exception e)
		{
			throw new Exception("Your feedback could not be sent at this time due to an error.");
		}
		
        // Success is only reported when the response body begins with "1"; any other reply returns
        // false rather than throwing.
        return returnvalue.startsWith("1");
	}
}
