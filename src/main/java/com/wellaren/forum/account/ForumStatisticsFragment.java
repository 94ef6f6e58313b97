/*
 * Shows the statistics of one forum module as a single card, with the layouts chosen by the app's
 * dark or light theme setting. onCreate keeps the application context and enables the menu.
 * onActivityCreated reads the module id, hides the card and empty view and starts a
 * StatisticsLoadTask. The task fetches statistics from the forum data store and turns each
 * non-null count into a row of a StatisticsCard, or shows the empty view. A refresh menu item and
 * a result for request code 111 start the same load again, and each load replaces the card.
 */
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

/**
 * Shared state: appContext is set in onCreate and read by every later callback, and statisticsTask
 * always refers to the most recently started load.
 */
public final class ForumStatisticsFragment extends Fragment
{
    protected ApplicationContext appContext;
    /**
     * Read from the "ARG_MODULE_ID" argument, then passed to the data store both to look up the
     * module and to fetch its statistics.
     */
    protected long moduleId;
    private TextView emptyView;
    private CardViewNative statisticsCard;
    /**
     * The refresh handler checks this task's status so that a second load does not run beside one
     * still in progress.
     */
    private StatisticsLoadTask statisticsTask;
    /**
     * Read by fetchStatistics to decide whether the configuration must be loaded before statistics
     * are fetched.
     */
    private ForumModule module;

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Any PrimaryBgColor value other than exactly "DARK" selects the light layout. This relies
        // on onCreate having already set appContext, which the fragment lifecycle runs before
        // onCreateView.
        if (this.appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK"))
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        return inflater.inflate(R.layout.forum_statistics_light, null);
    }

    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must be non-null, and a bundle without the key gives the Bundle default
        // of 0.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.module = this.appContext.forumDataStore.getModule(this.moduleId);
        // Views are looked up through the activity, so these ids must exist in the hierarchy the
        // fragment's layout is attached to. Both start GONE until the first result arrives.
        this.statisticsCard = (CardViewNative)getActivity().findViewById(R.id.card_statistics_stats);
        this.statisticsCard.setVisibility(View.GONE);
        this.emptyView = (TextView)getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);
        this.statisticsTask = new StatisticsLoadTask();
        this.statisticsTask.execute();
    }

    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The application object is cast to ApplicationContext, so the app must use that class as
        // its Application.
        this.appContext = ((ApplicationContext)getActivity().getApplicationContext());
    }

    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try
        {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            // A contrast color of white means the action bar is dark, so the white refresh
            // icon is used. A bad color string is logged and leaves the menu's default icon.
            if (ColorUtils.getContrastColor(Color.parseColor(this.appContext.metadataManager.metadata.ActionBarBgColor)) == Color.WHITE)
                refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
            else
                refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.menu_refresh:
            // Only start a new load when no load is still running
            if ((this.statisticsTask == null) || (this.statisticsTask.status == AsyncLoadTask.TaskStatus.FINISHED))
            {
                this.statisticsTask = new StatisticsLoadTask();
                this.statisticsTask.execute();
            }
            break;
        default:
            break;
        }
        // The base result is returned even after a refresh has been handled, so the refresh item
        // is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the refresh item, this path starts a new load without checking whether the
        // current one has finished.
        if (requestCode == 111)
        {
            this.statisticsTask = new StatisticsLoadTask();
            this.statisticsTask.execute();
        }
    }

    /**
     * A card list built from the statistics field. The overrides supply the header, the card setup
     * and one row per item, so statistics must be filled before init() is called.
     */
    public final class StatisticsCard extends it.gmariotti.cardslib.library.prototypes.CardWithList
    {
        /**
         * Rebuilt from scratch on every initChildren call.
         */
        private List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> rows;
        /**
         * Set by onPostExecute to the non-empty list of labelled, formatted counts.
         */
        List<StatisticItem> statistics;

        public StatisticsCard(Context context)
        {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader()
        {
            StatisticsCardHeader header = new StatisticsCardHeader(this.mContext);
            // Only the title is set, so headerImageUrl stays null and setupInnerViewElements hides
            // the header icon.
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
            for (StatisticItem statisticItem : this.statistics)
            {
                StatisticsRow row = new StatisticsRow(this);
                row.label = statisticItem.label;
                row.value = statisticItem.value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;
                this.rows.add(row);
            }
            return this.rows;
        }

        @Override
        public final View setupChildView(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject listObject, View convertView)
        {
            TextView labelView = (TextView)convertView.findViewById(R.id.row_label);
            TextView valueView = (TextView)convertView.findViewById(R.id.row_value);
            ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);
            StatisticsRow row = (StatisticsRow)listObject;
            labelView.setText(row.label);
            // Values longer than 20 characters keep their first 19 characters plus "...". A
            // 25-character value shows as 22 characters, while a 20-character value is shown
            // whole. Tapping the row toasts the full value.
            if (row.value.length() > 20)
                valueView.setText(row.value.substring(0, 19) + "...");
            else
                valueView.setText(row.value);
            iconView.setImageResource(row.iconRes);
            // A fixed tint at alpha 200 of 255 is applied to every row icon, whatever the theme.
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        @Override
        public final int getChildLayoutId()
        {
            // Uses the same "DARK" test as onCreateView, so the rows match the fragment's layout.
            if (ForumStatisticsFragment.this.appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_statistics_cardwithlist_item_dark;
            return R.layout.forum_statistics_cardwithlist_item_light;
        }

        public final class StatisticsCardHeader extends it.gmariotti.cardslib.library.internal.CardHeader
        {
            public String headerImageUrl;

            public StatisticsCardHeader(Context context)
            {
                // The header layout must provide card_header_ico and card_header_title. Each is
                // null-checked, so a layout without one just skips that part.
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(View view)
            {
                if (view != null)
                {
                    SimpleDraweeView headerImg = (SimpleDraweeView)view.findViewById(R.id.card_header_ico);
                    if (headerImg != null)
                    {
                        // A null or empty URL hides the icon instead of loading it.
                        if (TextUtils.isEmpty(this.headerImageUrl))
                        {
                            headerImg.setVisibility(View.GONE);
                        }
                        else
                        {
                            try
                            {
                                // Passing the view's current controller as the old one lets Fresco
                                // reuse it. A bad URL or failed build is logged, and the icon
                                // stays visible without an image.
                                headerImg.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.headerImageUrl)).build()).setTapToRetryEnabled(false)
                                        .setOldController(headerImg.getController()).build());
                            }
                            catch (Exception ex)
                            {
                                ErrorLogger.log(ex);
                            }
                        }
                    }
                    TextView titleTxt = (TextView)view.findViewById(R.id.card_header_title);
                    if (titleTxt != null)
                    {
                        titleTxt.setText(this.mTitle);
                        // The title color follows the same "DARK" check as the layouts, using the
                        // theme's dark or light title color resource.
                        if (ForumStatisticsFragment.this.appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK"))
                            titleTxt.setTextColor(ForumStatisticsFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            titleTxt.setTextColor(ForumStatisticsFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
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
                // Each row gets a listener that toasts its value in full, which is the only way to
                // read values that setupChildView shortened.
                setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener()
                {
                    @Override
                    public final void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject listObject)
                    {
                        StatisticsRow statistics = (StatisticsRow)listObject;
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

        public HideProgressListener(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        public final void onAnimationEnd(Animation animation)
        {
            // Hiding the bar only once the fade ends keeps it from vanishing before the fade-out
            // animation has played.
            this.progressBar.setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation)
        {
        }

        public final void onAnimationStart(Animation animation)
        {
        }
    }

    /**
     * Results come back through onPostExecute, which rebuilds the card from scratch on each load.
     */
    private final class StatisticsLoadTask extends AsyncLoadTask
    {
        /**
         * Only the fragment creates these tasks, and each instance is started once through
         * execute().
         */
        private StatisticsLoadTask()
        {
        }

        @Override
        protected final Object doInBackground()
        {
            // Returns the fetch result, or null if it failed, and onPostExecute casts it back to a
            // ServiceResult.
            return fetchStatistics();
        }

        @Override
        protected final void onPreExecute()
        {
            // getView() can be null before the view exists. The resulting exception is logged, and
            // the load continues without showing progress.
            try
            {
                ((ProgressBar)ForumStatisticsFragment.this.getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onProgressUpdate()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            ServiceResult<ForumStatistics> serviceResult = (ServiceResult<ForumStatistics>)result;
            // Once the fragment is detached, getString and the view updates below would fail, so
            // the result is dropped. The progress bar is also left unfaded in this case.
            if (!ForumStatisticsFragment.this.isAdded())
                return;
            // Success needs a non-null result, a true success flag and non-null data. Anything
            // else shows the empty view instead.
            if ((serviceResult != null) && (serviceResult.success) && (serviceResult.data != null))
            {
                // Formats in the default locale with grouping, so 1234567 becomes "1,234,567" in
                // an English locale.
                DecimalFormat format = new DecimalFormat();
                List<StatisticItem> items = new ArrayList<>();
                // Each count is added only when non-null, in a fixed order: threads, posts,
                // members, active members, total online and guests online. If all six are null,
                // the list is empty and the empty view is shown.
                if (serviceResult.data.totalThreads != null)
                {
                    StatisticItem item = new StatisticItem();
                    item.label = ForumStatisticsFragment.this.getString(R.string.total_threads);
                    item.value = format.format(serviceResult.data.totalThreads);
                    items.add(item);
                }
                if (serviceResult.data.totalPosts != null)
                {
                    StatisticItem item = new StatisticItem();
                    item.label = ForumStatisticsFragment.this.getString(R.string.total_posts);
                    item.value = format.format(serviceResult.data.totalPosts);
                    items.add(item);
                }
                if (serviceResult.data.totalMembers != null)
                {
                    StatisticItem item = new StatisticItem();
                    item.label = ForumStatisticsFragment.this.getString(R.string.total_members);
                    item.value = format.format(serviceResult.data.totalMembers);
                    items.add(item);
                }
                if (serviceResult.data.activeMembers != null)
                {
                    StatisticItem item = new StatisticItem();
                    item.label = ForumStatisticsFragment.this.getString(R.string.active_members);
                    item.value = format.format(serviceResult.data.activeMembers);
                    items.add(item);
                }
                if (serviceResult.data.totalOnline != null)
                {
                    StatisticItem item = new StatisticItem();
                    item.label = ForumStatisticsFragment.this.getString(R.string.total_online);
                    item.value = format.format(serviceResult.data.totalOnline);
                    items.add(item);
                }
                if (serviceResult.data.guestOnline != null)
                {
                    StatisticItem item = new StatisticItem();
                    item.label = ForumStatisticsFragment.this.getString(R.string.guest_online);
                    item.value = format.format(serviceResult.data.guestOnline);
                    items.add(item);
                }
                if (items.size() > 0)
                {
                    // A new card is built on every load, so the rows always reflect only the
                    // latest result.
                    StatisticsCard card = new StatisticsCard(ForumStatisticsFragment.this.appContext);
                    card.statistics = items;
                    card.init();
                    // The first load attaches the card, and later loads swap it through
                    // replaceCard on the same card view.
                    if (ForumStatisticsFragment.this.statisticsCard.getCard() == null)
                        ForumStatisticsFragment.this.statisticsCard.setCard(card);
                    else
                        ForumStatisticsFragment.this.statisticsCard.replaceCard(card);
                    ForumStatisticsFragment.this.statisticsCard.setVisibility(View.VISIBLE);
                    ForumStatisticsFragment.this.emptyView.setVisibility(View.GONE);
                }
                else
                {
                    ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                    ForumStatisticsFragment.this.emptyView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                ForumStatisticsFragment.this.emptyView.setVisibility(View.VISIBLE);
                // A toast is shown only when the failed result carries a non-empty message. A null
                // result, which fetchStatistics returns after an exception, shows only the empty
                // view.
                if ((serviceResult != null) && (serviceResult.message != null) && (serviceResult.message.length() > 0))
                    Toast.makeText(ForumStatisticsFragment.this.getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
            }
            // The progress bar fades out after both success and failure. The listener sets it to
            // GONE once the fade finishes, and the step is skipped when the view is gone.
            try
            {
                View view = ForumStatisticsFragment.this.getView();
                if (view != null)
                {
                    ProgressBar bar = (ProgressBar)view.findViewById(R.id.progress);
                    Animation anim = AnimationUtils.loadAnimation(ForumStatisticsFragment.this.getActivity(), R.anim.fade_out_fast);
                    anim.setAnimationListener(new HideProgressListener(bar));
                    bar.startAnimation(anim);
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        private ServiceResult<ForumStatistics> fetchStatistics()
        {
            ServiceResult<ForumStatistics> result;
            try
            {
                // Load the forum configuration first if it is not available yet
                if (ForumStatisticsFragment.this.module.config == null)
                    ForumStatisticsFragment.this.appContext.forumDataStore.loadConfig(ForumStatisticsFragment.this.moduleId);
                result = ForumStatisticsFragment.this.appContext.forumDataStore.getStatistics(ForumStatisticsFragment.this.moduleId);
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
                result = null;
            }
            return result;
        }
    }
}
