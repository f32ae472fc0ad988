package com.dranonia.carfaxforpolice;

import com.dranonia.carfaxforpolice.login.LoginService;
import com.dranonia.carfaxforpolice.login.loginUser.LoginUser;
import com.dranonia.carfaxforpolice.network.API;

/**
 * A signed-in start for tests of the screens after sign-in: a password login against the
 * stand-in backend, stored by the app's LoginService as a user who accepted the terms before.
 */
public final class TestSession {
    private TestSession() {
    }

    public static LoginUser signIn(String email, String password) throws Exception {
        TestBackend.server();
        String json = API.getCsiService().login(email, password).execute().body().string();
        LoginUser user = LoginService.INSTANCE.parseLoginUser(json);
        Settings.getInstance().setAcceptedTerms();
        LoginService.INSTANCE.updateSettings(user, LoginService.INSTANCE.getAppUserWithoutToken(json), user.getAuthToken());
        return user;
    }
}
