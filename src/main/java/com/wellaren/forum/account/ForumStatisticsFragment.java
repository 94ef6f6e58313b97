package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticItem;
import com.wellaren.data.model.ForumModule;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.service.ForumDataStore.ServiceResult;
import com.wellaren.task.AsyncLoadTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.retail.aloe.store.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment
{
    protected ApplicationContext appContext;
    protected long moduleId;
    private TextView emptyView;
    private CardViewNative statisticsCard;
    private StatisticsLoadTask statisticsTask;
    private ForumModule module;

    public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        // Only the exact, case-sensitive string "DARK" picks the dark layout. Any other value
        // falls back to light.
        if (this.appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK"))
            return paramLayoutInflater.inflate(R.layout.forum_statistics_dark, null);
        return paramLayoutInflater.inflate(R.layout.forum_statistics_light, null);
    }

    public final void onActivityCreated(Bundle paramBundle)
    {
        super.onActivityCreated(paramBundle);
        // A missing ARG_MODULE_ID argument yields 0, because that is getLong's default.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.module = this.appContext.forumDataStore.getModule(this.moduleId);
        // Views are looked up through the activity, so these ids must exist in the hierarchy the
        // fragment's layout is attached to. Both start GONE (8) until the first result arrives.
        this.statisticsCard = (CardViewNative)getActivity().findViewById(R.id.card_statistics_stats);
        this.statisticsCard.setVisibility(8);
        this.emptyView = (TextView)getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(8);
        this.statisticsTask = new StatisticsLoadTask();
        this.statisticsTask.execute(new Void[0]);
    }

    public final void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        setHasOptionsMenu(true);
        // appContext must be set here, because onCreateView and later callbacks read the theme
        // from it.
        this.appContext = ((ApplicationContext)getActivity().getApplicationContext());
    }

    public final void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater)
    {
        super.onCreateOptionsMenu(paramMenu, paramMenuInflater);
        paramMenuInflater.inflate(R.menu.forum_statistics_option_menu, paramMenu);
        try
        {
            MenuItem localMenuItem = paramMenu.findItem(R.id.menu_refresh);
            // A contrast color of -1 (white) means the action bar is dark, so the white refresh
            // icon is used. A bad color string is logged and leaves the menu's default icon.
            if (ColorUtils.getContrastColor(Color.parseColor(this.appContext.metadataManager.metadata.ActionBarBgColor)) == -1)
                localMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
            else
                localMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
        }
        catch (Exception localException)
        {
            ErrorLogger.log(localException);
        }
    }

    public final boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
        switch (paramMenuItem.getItemId())
        {
        case R.id.menu_refresh:
            // Only start a new load when no load is still running
            if ((this.statisticsTask == null) || (this.statisticsTask.status == AsyncLoadTask.TaskStatus.FINISHED))
            {
                this.statisticsTask = new StatisticsLoadTask();
                this.statisticsTask.execute(new Void[0]);
            }
            break;
        default:
            break;
        }
        // The refresh item falls through to super, so its result is whatever the base class
        // returns.
        return super.onOptionsItemSelected(paramMenuItem);
    }

    public final void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
    {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        // Only request code 111 triggers a reload. Other results are passed to super and otherwise
        // ignored.
        if (paramInt1 == 111)
        {
            this.statisticsTask = new StatisticsLoadTask();
            this.statisticsTask.execute(new Void[0]);
        }
    }

    public final class StatisticsCard extends it.gmariotti.cardslib.library.prototypes.CardWithList
    {
        private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> rows;
        List<StatisticItem> statistics;

        public StatisticsCard(Context context)
        {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader()
        {
            // The header title is the localized "statistics" string. No header image URL is set
            // here, so the icon stays hidden.
            StatisticsCardHeader header = new StatisticsCardHeader(this.mContext);
            header.mTitle = ForumStatisticsFragment.this.getString(R.string.statistics);
            return header;
        }

        @Override
        protected final void initCard()
        {
            a(false);
        }

        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren()
        {
            // statistics must be assigned before this runs, or the loop throws on null. onPostExecute
            // assigns it right after constructing the card. Every row gets the same list icon.
            this.rows = new ArrayList<>();
            for (StatisticItem localStatisticItem : this.statistics)
            {
                StatisticsRow localStatisticsRow = new StatisticsRow(this);
                localStatisticsRow.label = localStatisticItem.label;
                localStatisticsRow.value = localStatisticItem.value;
                localStatisticsRow.iconRes = R.drawable.ic_view_list_grey600_18dp;
                this.rows.add(localStatisticsRow);
            }
            return this.rows;
        }

        @Override
        public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject listObject, View paramView)
        {
            TextView localTextView1 = (TextView)paramView.findViewById(R.id.row_label);
            TextView localTextView2 = (TextView)paramView.findViewById(R.id.row_value);
            ImageView localImageView = (ImageView)paramView.findViewById(R.id.icon);
            StatisticsRow localStatisticsRow = (StatisticsRow)listObject;
            localTextView1.setText(localStatisticsRow.label);
            // Values longer than 20 characters show their first 19 plus "...". A 25-character
            // value becomes 22 characters, while a value of exactly 20 is shown whole. Tapping the
            // row toasts the full value.
            if (localStatisticsRow.value.length() > 20)
                localTextView2.setText(localStatisticsRow.value.substring(0, 19) + "...");
            else
                localTextView2.setText(localStatisticsRow.value);
            localImageView.setImageResource(localStatisticsRow.iconRes);
            // Icons are tinted with a fixed semi-transparent blue (alpha 200 of 255) in both
            // themes.
            localImageView.setColorFilter(Color.argb(200, 60, 178, 239));
            return paramView;
        }

        @Override
        public final int getChildLayoutId()
        {
            // The row layout must follow the same theme as the fragment layout, or rows would
            // clash with the card background.
            if (ForumStatisticsFragment.this.appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_statistics_cardwithlist_item_dark;
            return R.layout.forum_statistics_cardwithlist_item_light;
        }

        public final class StatisticsCardHeader extends it.gmariotti.cardslib.library.internal.CardHeader
        {
            public String headerImageUrl;

            public StatisticsCardHeader(Context context)
            {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(View paramView)
            {
                if (paramView != null)
                {
                    SimpleDraweeView localSimpleDraweeView = (SimpleDraweeView)paramView.findViewById(R.id.card_header_ico);
                    if (localSimpleDraweeView != null)
                    {
                        // A null or empty headerImageUrl hides the icon entirely. A failed image
                        // setup is logged, and the title is still filled in below.
                        if (TextUtils.isEmpty(this.headerImageUrl))
                        {
                            localSimpleDraweeView.setVisibility(8);
                        }
                        else
                        {
                            try
                            {
                                // The existing controller is passed in so the image view can reuse
                                // it rather than start from scratch.
                                localSimpleDraweeView.setController(((com.facebook.drawee.a.a.c_2) ((com.facebook.drawee.a.a.c_2) ((com.facebook.drawee.a.a.c_2) com.facebook.drawee.a.a.a_2.a.b()
                                        .a(com.facebook.imagepipeline.l.b_2.a(Uri.parse(this.headerImageUrl)).a())).a(false))
                                        .a(localSimpleDraweeView.getController())).c());
                            }
                            catch (Exception localException)
                            {
                                ErrorLogger.log(localException);
                            }
                        }
                    }
                    TextView localTextView = (TextView)paramView.findViewById(R.id.card_header_title);
                    if (localTextView != null)
                    {
                        localTextView.setText(this.mTitle);
                        // The title color follows the same "DARK" check as the layouts, so header
                        // text matches the card's background.
                        if (ForumStatisticsFragment.this.appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK"))
                            localTextView.setTextColor(ForumStatisticsFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            localTextView.setTextColor(ForumStatisticsFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        public final class StatisticsRow extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject
        {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRow(it.gmariotti.cardslib.library.internal.Card card)
            {
                super(card);
                setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener()
                {
                    @Override
                    public final void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject listObject)
                    {
                        StatisticsRow statistics = (StatisticsRow)listObject;
                        // The toast uses the application context, so it does not depend on the
                        // activity still being attached.
                        Toast.makeText(ForumStatisticsFragment.this.appContext, statistics.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * This is attached to the fade-out in onPostExecute and holds the bar so it can be hidden at the
     * end of the animation.
     */
    final class HideProgressListener
            implements Animation.AnimationListener
    {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar paramProgressBar)
        {
            this.progressBar = paramProgressBar;
        }

        public final void onAnimationEnd(Animation paramAnimation)
        {
            this.progressBar.setVisibility(8);
        }

        public final void onAnimationRepeat(Animation paramAnimation)
        {
        }

        public final void onAnimationStart(Animation paramAnimation)
        {
        }
    }

    /**
     * Results come back through onPostExecute, which rebuilds the card from scratch on each load.
     */
    private final class StatisticsLoadTask extends AsyncLoadTask
    {
        private StatisticsLoadTask()
        {
        }

        @Override
        protected final Object doInBackground()
        {
            return fetchStatistics();
        }

        @Override
        protected final void onPreExecute()
        {
            try
            {
                // getView can be null here, and the resulting exception is logged so the load
                // still runs without a spinner.
                View localView = ForumStatisticsFragment.this.getView();
                ((ProgressBar)localView.findViewById(R.id.progress)).setVisibility(0);
            }
            catch (Exception localException)
            {
                ErrorLogger.log(localException);
            }
        }

        @Override
        protected final void onProgressUpdate()
        {
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            // Leave before touching views or calling getString once the fragment is detached,
            // since getString on an unattached fragment throws. A null result, as fetchStatistics
            // returns after an exception, falls to the failure branch below without a toast.
            ServiceResult localServiceResult = (ServiceResult)paramObject;
            if (!ForumStatisticsFragment.this.isAdded())
                return;
            if ((localServiceResult != null) && (localServiceResult.success) && (localServiceResult.data != null))
            {
                // The default DecimalFormat groups digits for the current locale, so 1234567 shows
                // as "1,234,567" in an English locale.
                DecimalFormat localDecimalFormat = new DecimalFormat();
                List<StatisticItem> localArrayList = new ArrayList<>();
                if (((ForumStatistics)localServiceResult.data).totalThreads != null)
                {
                    StatisticItem localStatisticItem6 = new StatisticItem();
                    localStatisticItem6.label = ForumStatisticsFragment.this.getString(R.string.total_threads);
                    localStatisticItem6.value = localDecimalFormat.format(((ForumStatistics)localServiceResult.data).totalThreads);
                    localArrayList.add(localStatisticItem6);
                }
                if (((ForumStatistics)localServiceResult.data).totalPosts != null)
                {
                    StatisticItem localStatisticItem5 = new StatisticItem();
                    localStatisticItem5.label = ForumStatisticsFragment.this.getString(R.string.total_posts);
                    localStatisticItem5.value = localDecimalFormat.format(((ForumStatistics)localServiceResult.data).totalPosts);
                    localArrayList.add(localStatisticItem5);
                }
                if (((ForumStatistics)localServiceResult.data).totalMembers != null)
                {
                    StatisticItem localStatisticItem4 = new StatisticItem();
                    localStatisticItem4.label = ForumStatisticsFragment.this.getString(R.string.total_members);
                    localStatisticItem4.value = localDecimalFormat.format(((ForumStatistics)localServiceResult.data).totalMembers);
                    localArrayList.add(localStatisticItem4);
                }
                if (((ForumStatistics)localServiceResult.data).activeMembers != null)
                {
                    StatisticItem localStatisticItem3 = new StatisticItem();
                    localStatisticItem3.label = ForumStatisticsFragment.this.getString(R.string.active_members);
                    localStatisticItem3.value = localDecimalFormat.format(((ForumStatistics)localServiceResult.data).activeMembers);
                    localArrayList.add(localStatisticItem3);
                }
                if (((ForumStatistics)localServiceResult.data).totalOnline != null)
                {
                    StatisticItem localStatisticItem2 = new StatisticItem();
                    localStatisticItem2.label = ForumStatisticsFragment.this.getString(R.string.total_online);
                    localStatisticItem2.value = localDecimalFormat.format(((ForumStatistics)localServiceResult.data).totalOnline);
                    localArrayList.add(localStatisticItem2);
                }
                if (((ForumStatistics)localServiceResult.data).guestOnline != null)
                {
                    StatisticItem localStatisticItem1 = new StatisticItem();
                    localStatisticItem1.label = ForumStatisticsFragment.this.getString(R.string.guest_online);
                    localStatisticItem1.value = localDecimalFormat.format(((ForumStatistics)localServiceResult.data).guestOnline);
                    localArrayList.add(localStatisticItem1);
                }
                // Rows follow a fixed order (threads, posts, members, active members, online,
                // guests), and any null field is left out. If every field is null, the empty view
                // is shown, just as on failure.
                if (localArrayList.size() > 0)
                {
                    StatisticsCard localStatisticsCard = new StatisticsCard(ForumStatisticsFragment.this.appContext);
                    localStatisticsCard.statistics = localArrayList;
                    localStatisticsCard.init();
                    // The first successful load hands the card to setCard. Later loads pass the
                    // new card through the view's other method instead.
                    if (ForumStatisticsFragment.this.statisticsCard.getCard() == null)
                        ForumStatisticsFragment.this.statisticsCard.setCard(localStatisticsCard);
                    else
                        ForumStatisticsFragment.this.statisticsCard.replaceCard(localStatisticsCard);
                    ForumStatisticsFragment.this.statisticsCard.setVisibility(0);
                    ForumStatisticsFragment.this.emptyView.setVisibility(8);
                }
                else
                {
                    ForumStatisticsFragment.this.statisticsCard.setVisibility(8);
                    ForumStatisticsFragment.this.emptyView.setVisibility(0);
                }
            }
            else
            {
                ForumStatisticsFragment.this.statisticsCard.setVisibility(8);
                ForumStatisticsFragment.this.emptyView.setVisibility(0);
                // A toast is shown only for a non-empty server message. A bare failure just shows
                // the empty view.
                if ((localServiceResult != null) && (localServiceResult.message != null) && (localServiceResult.message.length() > 0))
                    Toast.makeText(ForumStatisticsFragment.this.getActivity(), localServiceResult.message, Toast.LENGTH_LONG).show();
            }
            try
            {
                View localView2 = ForumStatisticsFragment.this.getView();
                // Skip the fade if the view is already gone. Any other failure is only logged,
                // because result handling is already complete.
                if (localView2 != null)
                {
                    View localView3 = ForumStatisticsFragment.this.getView();
                    ProgressBar localProgressBar = (ProgressBar)localView3.findViewById(R.id.progress);
                    Animation localAnimation = AnimationUtils.loadAnimation(ForumStatisticsFragment.this.getActivity(), R.anim.fade_out_fast);
                    // The fade-out alone does not change visibility, so the listener sets the bar
                    // to GONE when the fade ends. Otherwise it would reappear.
                    localAnimation.setAnimationListener(new HideProgressListener(localProgressBar));
                    localProgressBar.startAnimation(localAnimation);
                }
            }
            catch (Exception localException)
            {
                ErrorLogger.log(localException);
            }
        }

        private ServiceResult<ForumStatistics> fetchStatistics()
        {
            ServiceResult<ForumStatistics> localServiceResult;
            try
            {
                // Load the forum configuration first if it is not available yet
                if (ForumStatisticsFragment.this.module.config == null)
                    ForumStatisticsFragment.this.appContext.forumDataStore.loadConfig(ForumStatisticsFragment.this.moduleId);
                localServiceResult = ForumStatisticsFragment.this.appContext.forumDataStore.getStatistics(ForumStatisticsFragment.this.moduleId);
            }
            catch (Exception localException)
            {
                ErrorLogger.log(localException);
                localServiceResult = null;
            }
            return localServiceResult;
        }
    }
}
