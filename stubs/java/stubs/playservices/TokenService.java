/*
 * Google Play services' token service (stand-in, see PlayServices), the one GoogleAuthUtil binds to:
 * it answers an account that the phone holds and a scope with a token made on the phone, the same
 * one each time they are asked again. No OAuth: Google's servers, which know the tokens that the
 * service hands out, are the YouTube upload stand-in (stubs.cloud.YouTubeApi), which asks here.
 */
package stubs.playservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.auth.AccountChangeEventsRequest;
import com.google.android.gms.auth.AccountChangeEventsResponse;
import com.google.android.gms.auth.TokenData;
import com.google.android.gms.internal.auth.zze;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TokenService extends Binder implements zze {
    /** The tokens handed out: token -> account name. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> GIVEN = new ConcurrentHashMap<>();    // account and scope -> token
    private final Context context;

    TokenService(Context context) {
        this.context = context;
        attachInterface(this, "com.google.android.auth.IAuthManagerService");
    }

    /** The account that the token was given for, or null for a token that the service never gave. */
    public static String account(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    /** The token for the account and scope, in the answer's form; an account that the phone does not hold is refused. */
    @Override
    public Bundle zza(Account account, String scope, Bundle options) {
        Bundle answer = new Bundle();
        if (!Arrays.asList(AccountManager.get(context).getAccountsByType(account.type)).contains(account)) {
            answer.putString("Error", "AccountDeleted");
            return answer;
        }
        String token = GIVEN.computeIfAbsent(account.name + " " + scope, key -> UUID.randomUUID().toString());
        TOKENS.put(token, account.name);
        Bundle details = new Bundle();
        details.putParcelable("TokenData", tokenData(token, scope));
        answer.putBundle("tokenDetails", details);
        return answer;
    }

    /** The client library's token answer, whose constructor only its own package may call. */
    private static TokenData tokenData(String token, String scope) {
        try {
            Constructor<TokenData> make = TokenData.class.getDeclaredConstructor(int.class, String.class, Long.class, boolean.class, boolean.class, List.class, String.class);
            make.setAccessible(true);
            return make.newInstance(1, token, null, false, false, Arrays.asList(scope.replaceFirst("^oauth2:", "").split(" ")), null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // The rest of the service's interface, which the program does not call.
    @Override public Bundle zza(String token, Bundle options) { return null; }
    @Override public AccountChangeEventsResponse zza(AccountChangeEventsRequest request) { return null; }
    @Override public Bundle zza(Account account) { return null; }
    @Override public Bundle zza(String accountName) { return null; }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
