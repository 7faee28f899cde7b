// Stand-in for what Android and Qt do at launch, and no more: the system parts the app reaches are
// registered as Android would have them (the real BackgroundFetchService's binder for BaseActivity's
// bind, the external storage documents provider, no Play Store), then BaseActivity is created,
// started and resumed, with the URL of the system property "open" as the launch intent's data when
// given ("open with").
// Each native call is printed as it happens. Run: mvn test -Dtest=Start [-Dopen=URL]
package com.torsaria.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;

import com.torsaria.BackgroundFetchService;
import com.torsaria.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static ActivityController<BaseActivity> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Intent fetchIntent = new Intent(app, BackgroundFetchService.class);
        BackgroundFetchService fetchService = Robolectric.setupService(BackgroundFetchService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(fetchIntent, fetchIntent.getComponent(),
                fetchService.onBind(fetchIntent));
        // no Play Store here: its in-app review service cannot be bound
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");

        ProviderInfo documents = new ProviderInfo();
        documents.authority = ExternalStorageProvider.AUTHORITY;
        documents.exported = true;
        documents.grantUriPermissions = true;
        documents.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        documents.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(documents);

        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, intent).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static Intent launchIntent(String url) {
        return url == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void start() {
        launch(launchIntent(System.getProperty("open")));
    }
}
