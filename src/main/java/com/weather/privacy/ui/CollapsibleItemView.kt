/*
 * Inflates a header layout with a title and a toggle button into this view, then sends every later
 * child into an inner container that the button hides or shows. The initialized flag splits this
 * into two phases. Children attached while init inflates the layout go to this FrameLayout itself.
 * Children added afterwards, such as those declared inside this view in XML, land in the
 * container. Each click flips the container between GONE and VISIBLE and swaps the chevron image
 * to match.
 */
package com.weather.privacy.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.weather.privacy.R

/**
 * A custom view that wraps any view, adds a title, and the ability to collapse the view.
 * */
class CollapsibleItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val childContainer: FrameLayout
    /**
     * Stays false during inflation, so the inflated header and container attach to this view,
     * since childContainer is not assigned yet at that point.
     */
    private var initialized = false

    init {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CollapsibleItemView)

        LayoutInflater.from(context).inflate(R.layout.view_collapsible_item, this)

        childContainer = findViewById(R.id.child_container)

        findViewById<TextView>(R.id.collapsible_title)?.let { titleView ->
            titleView.text = typedArray.getString(R.styleable.CollapsibleItemView_titleText)
        }

        findViewById<ImageView>(R.id.collapsible_button)?.let { button ->
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Any state other than GONE, including INVISIBLE, counts as shown, so a click
                    // on an expanded container collapses it.
                    when (childContainer.visibility) {
                        View.GONE -> {
                            childContainer.visibility = View.VISIBLE
                            button.setImageResource(R.drawable.chevron_up)
                        }
                        else -> {
                            childContainer.visibility = View.GONE
                            button.setImageResource(R.drawable.chevron_down)
                        }
                    }
                }
            })
        }
        // Set only once the layout and click listener exist; from here on addView routes into
        // childContainer.
        initialized = true

        // The title has already been copied out, so the typed array is no longer read after this.
        typedArray.recycle()
    }

    /**
     * Views added after the layout is inflated go into the collapsible child container.
     * */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        if (initialized) {
            childContainer.addView(child, index, params)
        } else {
            super.addView(child, index, params)
        }
    }
}
