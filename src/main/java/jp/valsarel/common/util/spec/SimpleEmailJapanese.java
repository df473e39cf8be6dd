/*
 * Sends plain-text mail whose subject, body and display names are passed through the
 * com.sk_jp.mail JIS helpers. send first has the parent build the MIME message, then replaces that
 * message's subject and body, and only then sends it. The address methods encode a non-null
 * display name before handing it to the parent; a null name is replaced by the address itself.
 */
package jp.valsarel.common.util.spec;

import com.sk_jp.mail.JISDataSource;
import com.sk_jp.mail.MailUtility;

import javax.activation.DataHandler;
import javax.mail.MessagingException;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

public class SimpleEmailJapanese extends SimpleEmail {
    /**
     * Sends the email with japanese subject and japanese body.
     */
    @Override
    public String send() throws EmailException {
        // This creates the message object that the next steps change, so the subject and body
        // replacements must come after this call and before sendMimeMessage.
        super.buildMimeMessage();

        // A null or empty subject skips the JIS step and leaves the subject as the parent build
        // set it.
        if (subject != null && !subject.equals("")) {
            try {
                message.setSubject(MailUtility.encodeWordJIS(subject));
            } catch (MessagingException e) {
                throw new EmailException(e);
            }
        }

        try {
            // The body the parent built is replaced here, and content must be a String or the cast
            // throws.
            message.setDataHandler(new DataHandler(new JISDataSource((String) content)));
            message.addHeader("Content-Transfer-Encoding", "7bit");
        } catch (MessagingException e1) {
            throw new EmailException(e1);
        }

        return super.sendMimeMessage();
    }

    @Override
    public Email setFrom(String email, String name) throws EmailException {
        if(name != null){
            super.setFrom(email, MailUtility.encodeWordJIS(name));
        }else{
            // With no name the address doubles as the display name, so setFrom("a@b", null) passes
            // "a@b" twice.
            super.setFrom(email, email);
        }
        return this;
    }

    @Override
    public Email addTo(String email, String name) throws EmailException {
        if(name != null){
            super.addTo(email, MailUtility.encodeWordJIS(name));
        }else{
            super.addTo(email, email);
        }
        // Returning this keeps the parent's chaining style for the overriding methods.
        return this;
    }

    @Override
    public Email addCc(String email, String name) throws EmailException {
        if(name != null){
            super.addCc(email, MailUtility.encodeWordJIS(name));
        }else{
            super.addCc(email, email);
        }
        return this;
    }

    @Override
    public Email addBcc(String email, String name) throws EmailException {
        if(name != null){
            super.addBcc(email, MailUtility.encodeWordJIS(name));
        }else{
            super.addBcc(email, email);
        }
        return this;
    }
}
