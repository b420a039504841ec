/*
 * Shows a full-screen, eight-slide intro built with the material-intro library. Each slide
 * explains one use of the user's data, and all slides share the same background colours. The
 * accept button starts hidden. A page-change listener shows it in place of the Next button only on
 * the last slide, so accepting is offered only from there. Tapping accept writes the string TRUE
 * under dataDisclosureAccepted in the private loginDetails preferences and closes the activity.
 */
package torsaren.android.weblications;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

public class DataDisclosureActivity extends IntroActivity{

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        // Requested before super.onCreate runs the base intro setup.
        setFullscreen(true);

        super.onCreate(savedInstanceState);

        // Slide order sets the page indices. These eight slides occupy positions 0 to 7, and the
        // listener below treats 7 as the last. Adding or removing a slide means that number must
        // change too.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.protectingDataTitle)
                .description(R.string.protectingDataIntro)
                .image(R.drawable.large_icon)
                .background(R.color.disclosure_background)
                .backgroundDark(R.color.disclosure_background_dark)
                .scrollable(false)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.geolocationTitle)
                .description(R.string.geolocationText)
                .image(R.drawable.loc_pin_radius_2)
                .background(R.color.disclosure_background)
                .backgroundDark(R.color.disclosure_background_dark)
                .scrollable(false)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.addressTitle)
                .description(R.string.addressText)
                .image(R.drawable.gen_home)
                .background(R.color.disclosure_background)
                .backgroundDark(R.color.disclosure_background_dark)
                .scrollable(false)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.nameReferenceTitle)
                .description(R.string.nameReferenceText)
                .image(R.drawable.use_male_fem)
                .background(R.color.disclosure_background)
                .backgroundDark(R.color.disclosure_background_dark)
                .scrollable(false)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.pushNotificationsTitle)
                .description(R.string.pushNotificationsText)
                .image(R.drawable.cha_bubbles_two)
                .background(R.color.disclosure_background)
                .backgroundDark(R.color.disclosure_background_dark)
                .scrollable(false)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.voipPhoneTitle)
                .description(R.string.voipPhoneText)
                .image(R.drawable.tel_fixed_call)
                .background(R.color.disclosure_background)
                .backgroundDark(R.color.disclosure_background_dark)
                .scrollable(false)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.analyticsTitle)
                .description(R.string.analyticsText)
                .image(R.drawable.pre_pie_chart_3d)
                .background(R.color.disclosure_background)
                .backgroundDark(R.color.disclosure_background_dark)
                .scrollable(false)
                .build());

        // The eighth slide, at index 7, reuses the opening title with the closing text, and it is
        // the page where the accept button appears.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.protectingDataTitle)
                .description(R.string.protectingDataOutro)
                .image(R.drawable.sec_padlock_key)
                .background(R.color.disclosure_background)
                .backgroundDark(R.color.disclosure_background_dark)
                .scrollable(false)
                .build());



        //SET BACK BUTTON FUNCTION
        setButtonBackFunction(BUTTON_BACK_FUNCTION_BACK);

        //MAKE ACCEPT BUTTON INVISIBLE -- WE WILL REVEAL IT ON THE LAST SLIDE WHEN NEXT BUTTON IS GONE
        setButtonCtaVisible(false);

        //SET ACCEPT BUTTON TINT MODE
        setButtonCtaTintMode(BUTTON_CTA_TINT_MODE_TEXT);
        setButtonCtaTintMode(BUTTON_CTA_TINT_MODE_BACKGROUND);

        //LABEL ACCEPT BUTTON
        setButtonCtaLabel(R.string.acceptButtonText);

        //WHAT TO DO WHEN ACCEPT BUTTON IS TAPPED
        setButtonCtaClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored as the string TRUE, not a boolean, so readers must compare
                // strings. commit writes synchronously, so the value is saved before the activity
                // closes.
                getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit().putString("dataDisclosureAccepted", "TRUE").commit();
                // Closes the intro without setting a result.
                finish();
            }
        });

        //SHOW ACCEPT BUTTON INSTEAD OF NEXT BUTTON ONLY ON THE LAST SLIDE
        addOnPageChangeListener(new ViewPager.OnPageChangeListener () {

            // The scroll callbacks are required by the interface but need no work here; only the
            // selected page matters.
            @Override
            public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With eight slides, 7 is the last page. For example, swiping back from 7 to 6
                // takes the else branch, which hides accept and restores Next.
                if(position == 7){
                    setButtonNextVisible(false);
                    setButtonCtaVisible(true);
                } else {
                    setButtonNextVisible(true);
                    setButtonCtaVisible(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
