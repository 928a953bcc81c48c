/*
 * Finds which dialling prefix from the countrycodes resource array a phone number starts with.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.R;

/**
 * 通过电话号码获取国家代码
 */

public class CountryCodeHelper {

    /**
     * Each array entry holds its code before the first comma. Entries are tried in resource order
     * and the first prefix match wins, so order matters when one code is a prefix of another. An
     * empty phone gives null, and a phone that matches no code gives an empty string.
     */
    public static String matchCountryCode(Context context, String phone) {
        if(TextUtils.isEmpty(phone)){
            return null;
        }
        String[] codes = context.getResources().getStringArray(R.array.countrycodes);
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i].split(",")[0];
            if (phone.startsWith(code)) {
                return code;
            }
        }
        return "";
    }

    /**
     * As matchCountryCode, but null when nothing matches.
     */
    public static String findCountryCode(Context context, String phone) {
        String code = matchCountryCode(context, phone);
        return TextUtils.isEmpty(code) ? null : code;
    }

}
