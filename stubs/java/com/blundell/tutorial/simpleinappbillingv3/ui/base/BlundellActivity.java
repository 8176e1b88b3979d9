// Stand-in for the base activity of the "simple in-app billing v3" tutorial code (not served by any
// registry): BookShelfActivity's base, the app's own BaseActivity.
package com.blundell.tutorial.simpleinappbillingv3.ui.base;

import com.lanteria.eduapp.activities.BaseActivity;

public class BlundellActivity extends BaseActivity {
}
