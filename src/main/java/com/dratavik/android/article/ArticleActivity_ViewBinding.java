/*
 * Binds ArticleActivity's view fields to views found by id under a source view, and routes clicks
 * on the fab to onFabClick. The two-argument constructor does all the lookups, so it must run
 * after the activity's layout is in place, because each required lookup throws when its id is
 * missing or has the wrong type. unbind reverses the binding by nulling every field and detaching
 * the one click listener, and may be called only once.
 */
package com.dratavik.android.article;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bowyer.app.fabtoolbar.FabToolbar;
import com.dratavik.android.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import me.relex.circleindicator.CircleIndicator;

public class ArticleActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; unbind sets it to null, and that null is how a second unbind is
   * detected.
   */
  private ArticleActivity target;

  /**
   * The fab view kept so that unbind can remove the click listener set on it.
   */
  private View view2131296444;

  @UiThread
  public ArticleActivity_ViewBinding(ArticleActivity target) {
    // Searches from the window's decor view, so ids anywhere in the activity's window can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ArticleActivity_ViewBinding(final ArticleActivity target, View source) {
    this.target = target;

    View view;
    // Finds the view and casts it to FabToolbar in one step, failing with the quoted field name
    // when the view is absent.
    target.mFabToolbar = Utils.findRequiredViewAsType(source, R.id.fabtoolbar, "field 'mFabToolbar'", FabToolbar.class);
    // This view backs both a field and a click method, so it is found untyped first and then cast,
    // and the message names both uses.
    view = Utils.findRequiredView(source, R.id.fab, "field 'mFab' and method 'onFabClick'");
    target.mFab = Utils.castView(view, R.id.fab, "field 'mFab'", FloatingActionButton.class);
    view2131296444 = view;
    // The debouncing listener suppresses a repeat click that arrives before the first one has been
    // handled on the main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFabClick();
      }
    });
    target.mScroll = Utils.findRequiredViewAsType(source, R.id.nested_scroll, "field 'mScroll'", NestedScrollView.class);
    target._appbar = Utils.findRequiredViewAsType(source, R.id.appbar, "field '_appbar'", AppBarLayout.class);
    target._detail_content = Utils.findRequiredViewAsType(source, R.id.detail_content, "field '_detail_content'", CoordinatorLayout.class);
    target._quiz = Utils.findRequiredViewAsType(source, R.id.ic_quiz, "field '_quiz'", TextView.class);
    target._write = Utils.findRequiredViewAsType(source, R.id.ic_write, "field '_write'", TextView.class);
    target._powerwords = Utils.findRequiredViewAsType(source, R.id.ic_powerwords, "field '_powerwords'", TextView.class);
    // Found without a cast, so the matching field is typed as a plain View; the same holds for the
    // like layout and font layout.
    target._nav_powerwords = Utils.findRequiredView(source, R.id.nav_powerwords, "field '_nav_powerwords'");
    target._lexile_spinner = Utils.findRequiredViewAsType(source, R.id.lexile_spinner, "field '_lexile_spinner'", Spinner.class);
    target.collapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
    target.article_detail = Utils.findRequiredViewAsType(source, R.id.article_detail, "field 'article_detail'", LinearLayout.class);
    target._article_title = Utils.findRequiredViewAsType(source, R.id.article_title, "field '_article_title'", TextView.class);
    target._article_category = Utils.findRequiredViewAsType(source, R.id.article_category, "field '_article_category'", TextView.class);
    target._article_like_layout = Utils.findRequiredView(source, R.id.article_like_layout, "field '_article_like_layout'");
    target._article_like_button = Utils.findRequiredViewAsType(source, R.id.article_like_button, "field '_article_like_button'", ImageView.class);
    target._article_like = Utils.findRequiredViewAsType(source, R.id.article_like, "field '_article_like'", TextView.class);
    target._article_author = Utils.findRequiredViewAsType(source, R.id.article_author, "field '_article_author'", TextView.class);
    target._article_date = Utils.findRequiredViewAsType(source, R.id.article_date, "field '_article_date'", TextView.class);
    target._article_font = Utils.findRequiredView(source, R.id.article_font_layout, "field '_article_font'");
    target._article_body_text = Utils.findRequiredViewAsType(source, R.id.article_body_text, "field '_article_body_text'", TextView.class);
    target._article_body_layout = Utils.findRequiredViewAsType(source, R.id.article_body_layout, "field '_article_body_layout'", LinearLayout.class);
    target._article_copyright = Utils.findRequiredViewAsType(source, R.id.article_copyright, "field '_article_copyright'", TextView.class);
    target._article_bottom_padding = Utils.findRequiredViewAsType(source, R.id.article_bottom_padding, "field '_article_bottom_padding'", Space.class);
    // The sliding panel layout hosts the quiz and write panels whose header views follow.
    target.mLayout = Utils.findRequiredViewAsType(source, R.id.sliding_layout, "field 'mLayout'", SlidingUpPanelLayout.class);
    target._exit_slide = Utils.findRequiredViewAsType(source, R.id.exit_slide, "field '_exit_slide'", ImageView.class);
    target._size_window_quiz = Utils.findRequiredViewAsType(source, R.id.size_window_quiz, "field '_size_window_quiz'", ImageView.class);
    target._panel_title = Utils.findRequiredViewAsType(source, R.id.panel_title, "field '_panel_title'", RelativeLayout.class);
    target._slide_title_icon = Utils.findRequiredViewAsType(source, R.id.slide_title_icon, "field '_slide_title_icon'", TextView.class);
    target._slide_title_name = Utils.findRequiredViewAsType(source, R.id.slide_title_name, "field '_slide_title_name'", TextView.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.sliding_tabs, "field 'tabLayout'", TabLayout.class);
    target.articleProgress = Utils.findRequiredViewAsType(source, R.id.article_progress, "field 'articleProgress'", CircularProgressBar.class);
    target.mIndictor = Utils.findRequiredViewAsType(source, R.id.powerword_indicator, "field 'mIndictor'", CircleIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ArticleActivity target = this.target;
    // A second unbind fails here instead of nulling fields on an activity that is already unbound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first means any later unbind call hits the check above.
    this.target = null;

    // Nulling each field drops the activity's references to views of a layout that may be torn
    // down.
    target.mFabToolbar = null;
    target.mFab = null;
    target.mScroll = null;
    target._appbar = null;
    target._detail_content = null;
    target._quiz = null;
    target._write = null;
    target._powerwords = null;
    target._nav_powerwords = null;
    target._lexile_spinner = null;
    target.collapsingToolbar = null;
    target.article_detail = null;
    target._article_title = null;
    target._article_category = null;
    target._article_like_layout = null;
    target._article_like_button = null;
    target._article_like = null;
    target._article_author = null;
    target._article_date = null;
    target._article_font = null;
    target._article_body_text = null;
    target._article_body_layout = null;
    target._article_copyright = null;
    target._article_bottom_padding = null;
    target.mLayout = null;
    target._exit_slide = null;
    target._size_window_quiz = null;
    target._panel_title = null;
    target._slide_title_icon = null;
    target._slide_title_name = null;
    target.tabLayout = null;
    target.articleProgress = null;
    target.mIndictor = null;

    // Removing the listener drops the anonymous class's reference to the activity held by the fab
    // view.
    view2131296444.setOnClickListener(null);
    view2131296444 = null;
  }
}
