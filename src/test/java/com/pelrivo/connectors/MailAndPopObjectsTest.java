/*
 * Starts the TBMail and TBPOP programs and checks that an admin Get and an admin Set on their
 * MailObj and POPObj objects each come back with a status other than "-1".
 */
package com.pelrivo.connectors;

import static com.pelrivo.Harness.ok;
import static com.pelrivo.Harness.sendTo;
import static com.pelrivo.Harness.start;

import org.junit.jupiter.api.Test;

class MailAndPopObjectsTest {

    @Test
    void getAndSetReachMailObjAndPopObj() throws Exception {
        // Each start returns only once the engine has received a new registration under that name.
        int mail = start("com.pelrivo.connectors.TBMail.TBMail", "TBMail_obj");
        int pop = start("com.pelrivo.connectors.TBPOP.TBPOP", "TBPOP_obj");
        for (String method : new String[] {"Get", "Set"}) {
            ok(sendTo(mail, "sysClientId", "admin", "sysObject", "MailObj", "sysMethod", method));
            ok(sendTo(pop, "sysClientId", "admin", "sysObject", "POPObj", "sysMethod", method));
        }
    }
}
