/*
 * Holds one issue's values, set once through a constructor and read through getters, with no
 * setters; IssueAdapter reads every getter, both when it shows a row and when it passes the issue
 * on to its detail screen.
 */
package com.welleto.locality;

public class Issue {

    private String mIssueName;
    private String mIssueDesc;
    private String mIssueDetails;
    private int mLikes;
    private int yourResponce;
    private int mNum;
    private String image;
    private String mOwnerId;

    public Issue(String issueName, String issueDetails, String issueDesc, int likes, int responce, String refs, int number) {

        mIssueName = issueName;
        mIssueDetails = issueDetails;
        mIssueDesc = issueDesc;
        mLikes = likes;
        yourResponce = responce;
        image = refs;
        mNum = number;
    }

    public Issue(String issueName, String issueDetails, String issueDesc, int likes, int responce, String refs, int number, String ownerId) {

        // Chains to the seven-argument constructor so both paths set the same fields; only this
        // path sets the owner id, which otherwise stays null.
        this(issueName, issueDetails, issueDesc, likes, responce, refs, number);
        mOwnerId = ownerId;
    }

    public String getIssueName() {
        return mIssueName;
    }
    public String getIssueDetails() {
        return mIssueDetails;
    }
    public String getIssueDesc() {
        return mIssueDesc;
    }
    public int getLikes() {
        return mLikes;
    }
    public int getResponce() {
        return yourResponce;
    }
    public String getRef() {
        return image;
    }
    public int getTotalImages() {
        return mNum;
    }
}
