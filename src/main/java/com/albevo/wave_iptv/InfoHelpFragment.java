/*
 * Builds a static help screen. onCreateView inflates the layout and copies string resources into
 * the title, the changelog heading and one title, description and date triple per changelog entry.
 * It then encodes a support email request as a QR code and shows it in an ImageView. Each time the
 * view is created, the texts are set again and the bitmap is drawn again, on the calling thread,
 * and nothing is kept between calls.
 */
package com.albevo.wave_iptv;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.oscar.flix.R;

import java.util.HashMap;

import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;

public class InfoHelpFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_info_help, container, false);

        // The title and changelog heading are set without null checks, so the layout must define
        // both ids or onCreateView throws a NullPointerException.
        TextView tvTitle = view.findViewById(R.id.tvInfoHelpTitle);
        TextView tvChangelogTitle = view.findViewById(R.id.tvChangelogTitle);
        tvTitle.setText(getString(R.string.info_help_title));
        tvChangelogTitle.setText(getString(R.string.info_help_changelog_title));

        TextView version12Title = view.findViewById(R.id.tvVersion12Title);
        TextView version12Desc = view.findViewById(R.id.tvVersion12Desc);
        TextView version12Date = view.findViewById(R.id.tvVersion12Date);

        // Entries 12 down to 6 are each guarded against a missing view, so a layout without one of
        // these rows just skips it.
        if (version12Title != null) version12Title.setText(getString(R.string.info_help_version12_title));
        if (version12Desc != null) version12Desc.setText(getString(R.string.info_help_version12_desc));
        if (version12Date != null) version12Date.setText(getString(R.string.info_help_version12_date));

        TextView versionV11Title = view.findViewById(R.id.tvVersion11Title);
        TextView versionV11Desc = view.findViewById(R.id.tvVersion11Desc);
        TextView versionV11Date = view.findViewById(R.id.tvVersion11Date);

        if (versionV11Title != null) versionV11Title.setText(getString(R.string.info_help_version11_title));
        if (versionV11Desc != null) versionV11Desc.setText(getString(R.string.info_help_version11_desc));
        if (versionV11Date != null) versionV11Date.setText(getString(R.string.info_help_version11_date));

        TextView versionV10Title = view.findViewById(R.id.tvVersion10Title);
        TextView versionV10Desc = view.findViewById(R.id.tvVersion10Desc);
        TextView versionV10Date = view.findViewById(R.id.tvVersion10Date);

        if (versionV10Title != null) versionV10Title.setText(getString(R.string.info_help_version10_title));
        if (versionV10Desc != null) versionV10Desc.setText(getString(R.string.info_help_version10_desc));
        if (versionV10Date != null) versionV10Date.setText(getString(R.string.info_help_version10_date));

        TextView version9Title = view.findViewById(R.id.tvVersion9Title);
        TextView version9Desc = view.findViewById(R.id.tvVersion9Desc);
        TextView version9Date = view.findViewById(R.id.tvVersion9Date);

        if (version9Title != null) version9Title.setText(getString(R.string.info_help_version9_title));
        if (version9Desc != null) version9Desc.setText(getString(R.string.info_help_version9_desc));
        if (version9Date != null) version9Date.setText(getString(R.string.info_help_version9_date));

        TextView version8Title = view.findViewById(R.id.tvVersion8Title);
        TextView version8Desc = view.findViewById(R.id.tvVersion8Desc);
        TextView version8Date = view.findViewById(R.id.tvVersion8Date);

        if (version8Title != null) version8Title.setText(getString(R.string.info_help_version8_title));
        if (version8Desc != null) version8Desc.setText(getString(R.string.info_help_version8_desc));
        if (version8Date != null) version8Date.setText(getString(R.string.info_help_version8_date));

        TextView version7Title = view.findViewById(R.id.tvVersion7Title);
        TextView version7Desc = view.findViewById(R.id.tvVersion7Desc);
        TextView version7Date = view.findViewById(R.id.tvVersion7Date);

        if (version7Title != null) version7Title.setText(getString(R.string.info_help_version7_title));
        if (version7Desc != null) version7Desc.setText(getString(R.string.info_help_version7_desc));
        if (version7Date != null) version7Date.setText(getString(R.string.info_help_version7_date));

        TextView version6Title = view.findViewById(R.id.tvVersion6Title);
        TextView version6Desc = view.findViewById(R.id.tvVersion6Desc);
        TextView version6Date = view.findViewById(R.id.tvVersion6Date);

        if (version6Title != null) version6Title.setText(getString(R.string.info_help_version6_title));
        if (version6Desc != null) version6Desc.setText(getString(R.string.info_help_version6_desc));
        if (version6Date != null) version6Date.setText(getString(R.string.info_help_version6_date));

        TextView versionV1Title = view.findViewById(R.id.tvVersion1Title);
        TextView versionV1Desc = view.findViewById(R.id.tvVersion1Desc);
        TextView versionV1Date = view.findViewById(R.id.tvVersion1Date);

        // For entries 1 to 5 only the date view is optional; the title and description views are
        // used directly, so the layout must contain them.
        versionV1Title.setText(getString(R.string.info_help_version1_title));
        versionV1Desc.setText(getString(R.string.info_help_version1_desc));
        if (versionV1Date != null) versionV1Date.setText(getString(R.string.info_help_version1_date));

        TextView versionV2Title = view.findViewById(R.id.tvVersion2Title);
        TextView versionV2Desc = view.findViewById(R.id.tvVersion2Desc);
        TextView versionV2Date = view.findViewById(R.id.tvVersion2Date);

        versionV2Title.setText(getString(R.string.info_help_version2_title));
        versionV2Desc.setText(getString(R.string.info_help_version2_desc));
        if (versionV2Date != null) versionV2Date.setText(getString(R.string.info_help_version2_date));

        TextView versionV3Title = view.findViewById(R.id.tvVersion3Title);
        TextView versionV3Desc = view.findViewById(R.id.tvVersion3Desc);
        TextView versionV3Date = view.findViewById(R.id.tvVersion3Date);

        versionV3Title.setText(getString(R.string.info_help_version3_title));
        versionV3Desc.setText(getString(R.string.info_help_version3_desc));
        if (versionV3Date != null) versionV3Date.setText(getString(R.string.info_help_version3_date));

        TextView versionV4Title = view.findViewById(R.id.tvVersion4Title);
        TextView versionV4Desc = view.findViewById(R.id.tvVersion4Desc);
        TextView versionV4Date = view.findViewById(R.id.tvVersion4Date);

        versionV4Title.setText(getString(R.string.info_help_version4_title));
        versionV4Desc.setText(getString(R.string.info_help_version4_desc));
        if (versionV4Date != null) versionV4Date.setText(getString(R.string.info_help_version4_date));

        TextView versionV5Title = view.findViewById(R.id.tvVersion5Title);
        TextView versionV5Desc = view.findViewById(R.id.tvVersion5Desc);
        TextView versionV5Date = view.findViewById(R.id.tvVersion5Date);

        versionV5Title.setText(getString(R.string.info_help_version5_title));
        versionV5Desc.setText(getString(R.string.info_help_version5_desc));
        if (versionV5Date != null) versionV5Date.setText(getString(R.string.info_help_version5_date));

        // Support QR code, 512x512
        ImageView ivSupportQr = view.findViewById(R.id.ivSupportQr);
        String qrEmail = "support@helpdesk.example";
        String qrSubject = getString(R.string.info_help_email_subject);
        // In MATMSG/QRMSG, fields are separated by ';'. Remove them from subject to avoid breaking the URI.
        if (qrSubject != null) {
            // MATMSG separates fields with ';' and ends with ';;', so a semicolon in the subject
            // would cut it short; newlines are flattened too. Example: a subject of "Help;
            // login\n" becomes "Help, login" after the replaces and trim.
            qrSubject = qrSubject.replace(";", ",").replace("\n", " ").trim();
        } else {
            qrSubject = "";
        }
        // The result has the form MATMSG:TO:<address>;SUB:<subject>;; which is the email message
        // format that QR scanner apps turn into a prefilled email.
        String qrContent = "MATMSG:TO:" + qrEmail + ";SUB:" + qrSubject + ";;";

        Bitmap qrBitmap = null;
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 lets a translated subject with accented characters be encoded; without this
            // hint ZXing falls back to ISO-8859-1.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The margin is counted in QR modules, not pixels, and ZXing scales the module grid up
            // to fill the requested size.
            hints.put(EncodeHintType.MARGIN, 1); // Minimal margin

            // Asking for 512 by 512 makes the returned matrix exactly that size, which is why the
            // loops below can index it with the same bounds as the bitmap.
            BitMatrix bitMatrix = new QRCodeWriter().encode(qrContent, BarcodeFormat.QR_CODE, 512, 512, hints);
            qrBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            // Fills pixel by pixel: 512 × 512 = 262,144 setPixel calls, with each set module
            // becoming opaque black and each clear one opaque white.
            for (int x = 0; x < 512; x++) {
                for (int y = 0; y < 512; y++) {
                    qrBitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
        } catch (Exception e) {
            // Any exception from encoding or bitmap creation leaves qrBitmap null and drops a
            // half-drawn bitmap, so the screen still shows even when the code cannot be made.
            qrBitmap = null;
        }
        // On failure the ImageView is left untouched and keeps whatever image the layout gave it.
        if (qrBitmap != null) {
            ivSupportQr.setImageBitmap(qrBitmap);
        }

        // Returned whether or not the QR code was drawn; the fragment keeps no reference to the
        // bitmap or the views.
        return view;
    }
}
