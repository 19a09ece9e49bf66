/*
 * Tests the account screens from end to end: logging in, signing up with a texted code, entering a
 * referral code and resetting a password. Members made through the backend's pages give each test
 * a known user. The codes the backend would send are read from its outbox. The stored user id and
 * the started screens show each outcome. Backend.down makes requests fail so the error paths can
 * be checked, and it is cleared before the next step.
 */
package com.soltevan.dualcash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import backend.Backend;

public class AccountTest extends AppTest {
    /**
     * Fills the signup form; the two arrays pair by index, so a field added to one needs its value
     * added to the other. Passing an empty mobile number leaves one field blank.
     */
    static void fill(actSignup screen, String email, String mob) {
        int[] fields = {R.id.txtFname, R.id.txtLname, R.id.txtEmail, R.id.txtPassword, R.id.txtMobile, R.id.txtGender, R.id.txtAge, R.id.txtState};
        String[] values = {"Meera", "Iyer", email, "pass123", mob, "F", "31", "KA"};
        for (int i = 0; i < fields.length; i++) {
            type(screen, fields[i], values[i]);
        }
    }

    /**
     * Returns the login screen after the click so its error texts can be read; on success the next
     * started screen is main.
     */
    static actLogin logIn(String username, String password) {
        actLogin screen = open(actLogin.class);
        type(screen, R.id.txtUsername, username);
        type(screen, R.id.txtPassword, password);
        click(screen, R.id.btnLogin);
        return screen;
    }

    @Test
    public void logInStoresTheUserAndOpensTheMainScreen() throws Exception {
        Member m = member("Asha");
        Backend.down = true;
        actLogin screen = logIn(m.email, m.pass);
        // With requests failing, the button is enabled again for a retry and no user id is stored.
        assertEquals("Something Went Wrong! Try Again", text(screen, R.id.strErrMess));
        assertTrue(screen.findViewById(R.id.btnLogin).isEnabled());
        assertNull(userId());
        Backend.down = false;

        screen = logIn(m.email, "wrong");
        assertEquals("Invalid Username or Password. Try Again!", text(screen, R.id.strErrMess));
        assertTrue(screen.findViewById(R.id.btnLogin).isEnabled());
        assertNull(userId());

        logIn(m.email, m.pass);
        assertEquals(m.id, userId());
        follow(actMain.class);

        // With a user id already stored, opening login goes straight on to main.
        open(actLogin.class);
        follow(actMain.class);
    }

    @Test
    public void logInLinksOpenSignupAndForgotPassword() {
        actLogin screen = open(actLogin.class);
        clickLink(screen, R.id.strBottom);
        follow(actSignup.class);
        clickLink(screen, R.id.txtForgotPass);
        follow(actForgotPass.class);
    }

    @Test
    public void signUpWithTheTextedCode() {
        String mob = "9811100011";
        actSignup screen = open(actSignup.class);
        fill(screen, "meera@mail.example", mob);
        click(screen, R.id.btnSignup);
        // Submitting swaps the form for the code entry.
        assertTrue(shown(screen, R.id.vlyOTP));
        assertFalse(shown(screen, R.id.svForm));

        type(screen, R.id.txtUserOTP, "000000");
        click(screen, R.id.btnCheckOTP);
        assertEquals("Invalid Code!", text(screen, R.id.strOTPErr));
        // The right code is the one the backend queued under this mobile number.
        type(screen, R.id.txtUserOTP, Backend.outbox.get(mob));
        click(screen, R.id.btnCheckOTP);
        assertTrue(shown(screen, R.id.vlyUserAdded));

        // The mobile number works as a username as well as the e-mail.
        logIn(mob, "pass123");
        assertEquals(screen.currentUserId, userId());
    }

    @Test
    public void signUpRefusesEmptyFieldsAndRegisteredMembers() throws Exception {
        Member m = member("Ravi");
        actSignup screen = open(actSignup.class);
        fill(screen, "new@mail.example", "");
        click(screen, R.id.btnSignup);
        assertEquals("Some Fields Can't be Left Empty!", toast());
        assertTrue(shown(screen, R.id.svForm));

        // A new e-mail with an already registered mobile number is enough to be refused.
        fill(screen, "other@mail.example", m.mob);
        click(screen, R.id.btnSignup);
        assertTrue(shown(screen, R.id.vlyUserExists));
        assertEquals("Your E-mail or Mobile No. is already Registered to Us!", text(screen, R.id.strErrMess));
    }

    @Test
    public void referralCodeCreditsBothMembers() throws Exception {
        Member referrer = member("Kiran");
        String mob = "9822200022";
        actSignup screen = open(actSignup.class);
        fill(screen, "dev@mail.example", mob);
        click(screen, R.id.btnSignup);
        type(screen, R.id.txtUserOTP, Backend.outbox.get(mob));
        click(screen, R.id.btnCheckOTP);
        Member self = new Member();
        // Only the id is known for the new member, which is all code(self) needs.
        self.id = screen.currentUserId;

        click(screen, R.id.btnChkReferalCode);
        assertEquals("Referral Code Can't be Empty", toast());
        type(screen, R.id.txtReferalCode, "NOSUCH");
        click(screen, R.id.btnChkReferalCode);
        assertEquals("Invalid Referral Code!", text(screen, R.id.strReferalInfo));
        type(screen, R.id.txtReferalCode, code(self));
        click(screen, R.id.btnChkReferalCode);
        assertEquals("You cannot Refer yourself!", text(screen, R.id.strReferalInfo));
        // After the empty, unknown and own codes, the new member's earnings reply is still all
        // zeros.
        assertEquals("0<br>0<br>0<br>0", post("getEarningData.php", "uId", self.id));

        type(screen, R.id.txtReferalCode, code(referrer));
        click(screen, R.id.btnChkReferalCode);
        // Every member made by member() has the last name Rao. The referred member's fourth
        // earnings field and the referrer's third each gain the 100 coins.
        assertEquals("You have been Referred by Kiran Rao\n100 Coins has been Credited to Your Account!", text(screen, R.id.strReferalInfo));
        assertFalse(shown(screen, R.id.txtReferalCode));
        assertEquals("0<br>0<br>0<br>100", post("getEarningData.php", "uId", self.id));
        assertEquals("0<br>0<br>100<br>0", post("getEarningData.php", "uId", referrer.id));
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        Member m = member("Lata");
        actForgotPass screen = open(actForgotPass.class);
        type(screen, R.id.txtUsername, m.mob);
        clickText(screen, "Reset Password");
        assertTrue(shown(screen, R.id.svChkOTP));

        type(screen, R.id.txtOTP, "000000");
        clickText(screen, "Verify");
        assertEquals("Verification Code Incorrect!", text(screen, R.id.strErrMess2));
        // The reset was asked for by mobile number, but its code is read from the outbox under the
        // e-mail.
        type(screen, R.id.txtOTP, Backend.outbox.get(m.email));
        clickText(screen, "Verify");
        assertTrue(shown(screen, R.id.svChngPassword));

        type(screen, R.id.txtPassword, "newpass9");
        type(screen, R.id.txtCPassword, "newpass8");
        clickText(screen, "Change Password");
        assertEquals("Passwords are Not Same!", text(screen, R.id.strErrMess3));
        type(screen, R.id.txtCPassword, "newpass9");
        clickText(screen, "Change Password");
        follow(actLogin.class);

        // The old password no longer logs in.
        logIn(m.email, m.pass);
        assertNull(userId());
        logIn(m.email, "newpass9");
        assertEquals(m.id, userId());
    }

    @Test
    public void forgotPasswordRefusesUnknownAndEmptyEntries() throws Exception {
        actForgotPass screen = open(actForgotPass.class);
        clickText(screen, "Reset Password");
        // An empty entry is answered with a toast only; the error text under the field stays
        // empty.
        assertEquals("Username can't be Empty!", toast());
        assertEquals("", text(screen, R.id.strErrMess1));

        type(screen, R.id.txtUsername, "nobody@mail.example");
        clickText(screen, "Reset Password");
        assertEquals("Invalid Username!\nWanna Signup?", text(screen, R.id.strErrMess1));
        // The error text carries a link to signup.
        clickLink(screen, R.id.strErrMess1);
        follow(actSignup.class);

        type(screen, R.id.txtUsername, member("Uma").mob);
        Backend.down = true;
        clickText(screen, "Reset Password");
        assertEquals("Something Went Wrong!\nTry Again", toast());
        Backend.down = false;
        // The same entry goes through once requests work again, reaching the code step, where an
        // empty code is refused the same way.
        clickText(screen, "Reset Password");
        clickText(screen, "Verify");
        assertEquals("OTP can't be Empty!", toast());
        assertEquals("", text(screen, R.id.strErrMess2));
    }
}
