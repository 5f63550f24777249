package com.wellaren.fragment;

import androidx.fragment.app.Fragment;

/** Stand-in so ExploreChannelFragment's preview compiles here; the FeedItemFragment of the feed-items issue replaces this file. */
public class FeedItemFragment extends Fragment {
}
