package com.welleto.locality;

import android.content.Context;

import java.util.List;

/** The feed's issue rows: IssueAdapter's rows, but a tap opens the member's IssueDetailed. */
public class IssueListAdapter extends IssueAdapter {

    public IssueListAdapter(Context context, List<Issue> ish) {
        super(context, ish);
    }

    @Override
    protected Class<?> detailScreen() {
        return IssueDetailed.class;
    }
}
