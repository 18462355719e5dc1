/*
 * Checks that AuthJson.parserAuthStatus reads status and approveDetail from the data object, and
 * that an answer without data gives status 4.
 */
package com.brinenix.hf.cet.net.json;

import static org.junit.Assert.assertEquals;

import com.brinenix.hf.cet.model.auth.AuthStatus;
import com.brinenix.hf.cet.net.json.business.AuthJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthJsonTest {
    @Test
    public void authStatusComesFromDataAndIsFourWithoutIt() throws Exception {
        AuthStatus status = AuthJson.parserAuthStatus(
                "{\"code\":200,\"msg\":\"ok\",\"data\":{\"status\":2,\"approveDetail\":\"资料不全\"}}");
        assertEquals(2, status.getStatus());
        assertEquals("资料不全", status.getApproveDetail());

        assertEquals(4, AuthJson.parserAuthStatus("{\"code\":200,\"msg\":\"ok\"}").getStatus());
    }
}
