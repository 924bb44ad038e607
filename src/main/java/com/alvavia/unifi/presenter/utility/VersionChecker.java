/*
 * Compares the installed version name with the version listed on the app's store page and reports
 * one of three outcomes through an IVersionChecker callback. Construction immediately queues the
 * lookup on the worker-thread Handler of the given IMainService, so the callback runs on that
 * thread rather than the caller's; with no service, nothing is queued and no callback fires. Jsoup
 * fetches and parses the page, the text beside the "Current Version" label is taken as the store
 * version, and compareVersion decides whether it is newer. Any failure in fetching, parsing or
 * comparing is reported as Unknown.
 */
package com.alvavia.unifi.presenter.utility;

import android.content.Context;

import com.alvavia.unifi.presenter.service.IMainService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Get current version of this app from google play store.
 */

public class VersionChecker {

    private static final String TAG = "VersionChecker";
    /** The system property that points the check at another store page ("scheme://host[:port]/path"). **/
    public static final String STORE_PAGE_PROPERTY = "com.alvavia.unifi.store.page";
    private IVersionChecker mIVersionChecker;
    private IMainService mIMainService;
    private Context mContext;

    public VersionChecker(IVersionChecker iVersionChecker, IMainService iMainService, Context context) {
        mIVersionChecker = iVersionChecker;
        mIMainService = iMainService;
        mContext = context;
        check();
    }

    /**
     * use Jsoup library to retrieve current version.
     */
    private void check() {

        if (mIMainService == null) {
            return;
        }

        mIMainService.getWorkerThreadHandler().post(new Runnable() {
            @Override
            public void run() {

                IVersionChecker.VersionCheckerResult checkResult = IVersionChecker.VersionCheckerResult.Unknown;
                String newVersion = null;
                try {

                    Log.d(TAG, "packageName = " + mContext.getPackageName());
                    // Setting the STORE_PAGE_PROPERTY system property replaces the store page
                    // base; the package id and English language are appended as query parameters.
                    String mUrl = System.getProperty(STORE_PAGE_PROPERTY, "https://play.google.com/store/apps/details") + "?id=" + mContext.getPackageName() + "&hl=en";

                    Document document;

                    // Jsoup blocks here for up to 30 seconds, which is why this runs on the worker
                    // thread; network and HTTP errors fall to the outer catch and become Unknown.
                    document = Jsoup
                            .connect(mUrl)
                            .timeout(30000)
                            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6\"")
                            .referrer("http://www.google.com")
                            .get();

                    if (document != null) {
                        // Each element whose own text contains the label is examined, and the text
                        // of its sibling elements is read as the store version.
                        Elements mElementsOwnText = document.getElementsContainingOwnText("Current Version");
                        if (mElementsOwnText != null) {
                            for (Element mElement : mElementsOwnText) {
                                if (mElement.siblingElements() != null) {
                                    Elements sibElements = mElement.siblingElements();
                                    // When there are several siblings, newVersion keeps the text
                                    // of the last one. A later matching label overwrites both
                                    // newVersion and checkResult.
                                    for (Element mHtmlElement : sibElements) {
                                        newVersion = mHtmlElement.text();
                                        Log.d(TAG, "newVersion = " + newVersion);
                                    }

                                    try {
                                        String currentVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                                        // compareVersion returns true only when the store version
                                        // is strictly greater, so equal versions count as Latest.
                                        checkResult = compareVersion(newVersion, currentVersion) ? IVersionChecker.VersionCheckerResult.NewVersionAvailable : IVersionChecker.VersionCheckerResult.Latest;
                                    } catch (Exception e) {
                                        //new version has alphabet, e.g. "I", "Pro", "beta1"
                                        Log.e(TAG, "check(), exception = " + e);
                                        checkResult = IVersionChecker.VersionCheckerResult.Unknown;
                                    }
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, "check(), document is null");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "check(), exception = " + e);
                    checkResult = IVersionChecker.VersionCheckerResult.Unknown;
                }

                // The callback fires once per run, including on failure, provided a listener was
                // given.
                if (mIVersionChecker != null) {
                    mIVersionChecker.onChecked(checkResult);
                }
            }
        });
    }

    /**
     * Returns true only when aVersion is greater, comparing dot-separated integer segments from
     * left to right. For example, "1.10" against "1.9" returns true at the second segment because
     * 10 > 9. "1.0" against "1" returns false, because a trailing zero segment counts as equal. A
     * segment that is not an integer throws NumberFormatException, which the caller turns into
     * Unknown.
     */
    private boolean compareVersion(String aVersion, String bVersion) {

        if (aVersion == null || bVersion == null) {
            return false;
        }

        String[] aVersionList = aVersion.split("\\.");
        String[] bVersionList = bVersion.split("\\.");
        for (int i = 0; (i < aVersionList.length) || (i < bVersionList.length); i++) {

            if ((i < aVersionList.length) && (i < bVersionList.length)) {
                if (Integer.parseInt(aVersionList[i]) < Integer.parseInt(bVersionList[i])) {
                    return false;
                }

                if (Integer.parseInt(aVersionList[i]) > Integer.parseInt(bVersionList[i])) {
                    return true;
                }

            } else {
                if (i < aVersionList.length) {
                    if (Integer.parseInt(aVersionList[i]) != 0) {
                        return true;
                    }
                } else if (i < bVersionList.length) {
                    if (Integer.parseInt(bVersionList[i]) != 0) {
                        return false;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Receives the outcome of a check, called on the worker thread.
     */
    public interface IVersionChecker {

        public enum VersionCheckerResult {
            Unknown,
            Latest,
            NewVersionAvailable,
        }

        public void onChecked(VersionCheckerResult result);
    }
}
