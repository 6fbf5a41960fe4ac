/*
 * Builds a plain-text outline of a view tree for tests to print or compare. print(View) starts a
 * depth-first walk at depth 0 into one StringBuilder; each visible view that describe() turns into
 * a line adds it, indented two spaces per level. Only a described view pushes its children one
 * level deeper. A ViewPager is walked only into the child page whose adapter position, read by
 * reflection in positionOf(), equals the current item.
 */
package com.ve.demo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Text outline of what a screen shows: its visible texts, buttons and tabs, one line each,
 * indented by depth. Of a pager only the page in view is shown.
 */
public class ScreenPrinter {

    public static String print(View root) {
        StringBuilder out = new StringBuilder();
        print(root, 0, out);
        return out.toString();
    }

    private static void print(View view, int depth, StringBuilder out) {
        // A view that is INVISIBLE or GONE is dropped with its whole subtree, so its children
        // never print even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = describe(view);
        if (line != null) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(line).append('\n');
        }
        // Tested before ViewGroup, since a pager is a ViewGroup and its off-screen pages stay
        // attached as children.
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (positionOf(pager, page) == pager.getCurrentItem()) {
                    print(page, depth + 1, out);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Undescribed layouts add no indent, so a button inside two plain layouts under a
                // described pager prints at the pager's depth plus one.
                print(group.getChildAt(i), line == null ? depth : depth + 1, out);
            }
        }
    }

    /**
     * The adapter position of a pager's page (ViewPager keeps it in its private page info).
     */
    private static int positionOf(ViewPager pager, View page) {
        try {
            // Any reflection failure yields -1, which never equals getCurrentItem() (never
            // negative), so that page is skipped.
            Method infoForChild = ViewPager.class.getDeclaredMethod("infoForChild", View.class);
            infoForChild.setAccessible(true);
            Object info = infoForChild.invoke(pager, page);
            // Null for a child the pager does not track as a page.
            if (info == null) {
                return -1;
            }
            Field position = info.getClass().getDeclaredField("position");
            position.setAccessible(true);
            return position.getInt(info);
        } catch (Exception e) {
            return -1;
        }
    }

    private static String describe(View view) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            // Ids without a resource entry throw here; the line then carries no id.
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
            }
        }
        // Checked before TextView because CompoundButton extends it; a checked tab prints as [x]
        // tab/option "text" #id.
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            return "[" + (button.isChecked() ? "x" : " ") + "] tab/option \"" + button.getText() + "\"" + id;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A TextView with empty text prints no line.
            if (text.getText().length() == 0) {
                return null;
            }
            // A plain TextView with a click listener also counts as a button.
            String kind = view instanceof Button || view.hasOnClickListeners() ? "button" : "text";
            return kind + " \"" + text.getText() + "\"" + id;
        }
        // Images that are not clickable print nothing.
        if (view instanceof ImageView && view.isClickable()) {
            CharSequence description = view.getContentDescription();
            return "image button" + (description == null ? "" : " \"" + description + "\"") + id;
        }
        if (view instanceof ViewPager) {
            return "pager, page " + ((ViewPager) view).getCurrentItem() + id;
        }
        return null;
    }
}
