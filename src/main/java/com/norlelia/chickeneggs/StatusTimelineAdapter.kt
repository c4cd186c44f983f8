/*
 * Renders an ordered list of TimelineStep values as a vertical progress timeline in a
 * RecyclerView. submitList replaces the backing list and triggers a full rebind. onBindViewHolder
 * passes each step, plus whether it is the final row, to the holder. The holder chooses between a
 * state icon and a step number, hides the outer connector lines at the ends, and colours lines and
 * title by step state. The step list is the only shared state, and numbering and the first-row
 * check read the holder's adapterPosition during bind.
 */
package com.norlelia.chickeneggs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class StatusTimelineAdapter : RecyclerView.Adapter<StatusTimelineAdapter.TimelineViewHolder>() {

    private val steps = mutableListOf<TimelineStep>()

    /**
     * Replaces the list wholesale and rebinds every row, not just changed ones, because each row's
     * isLast depends on the list size; a row that stops being last must show its bottom connector
     * again.
     */
    fun submitList(newSteps: List<TimelineStep>) {
        steps.clear()
        steps.addAll(newSteps)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_timeline_step, parent, false)
        return TimelineViewHolder(view)
    }

    override fun onBindViewHolder(holder: TimelineViewHolder, position: Int) {
        val step = steps[position]
        // With 4 steps, only position 3 is last, so only that row hides its bottom line.
        val isLast = position == steps.size - 1
        holder.bind(step, isLast)
    }

    override fun getItemCount(): Int = steps.size

    class TimelineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvStepNumber: TextView = itemView.findViewById(R.id.tv_step_number)
        private val tvStepIcon: TextView = itemView.findViewById(R.id.tv_step_icon)
        private val vLineTop: View = itemView.findViewById(R.id.v_line_top)
        private val vLineBottom: View = itemView.findViewById(R.id.v_line_bottom)
        private val tvStepTitle: TextView = itemView.findViewById(R.id.tv_step_title)
        private val tvStepSubtitle: TextView = itemView.findViewById(R.id.tv_step_subtitle)

        fun bind(step: TimelineStep, isLast: Boolean) {
            val context: Context = itemView.context

            tvStepTitle.text = step.title

            if (step.subtitle != null) {
                tvStepSubtitle.text = step.subtitle
                tvStepSubtitle.visibility = View.VISIBLE
            } else {
                tvStepSubtitle.visibility = View.GONE
            }

            // Completed or current steps show an icon and hide the number; all other steps show a
            // number instead.
            if (step.isCompleted || step.isCurrent) {
                tvStepIcon.visibility = View.VISIBLE
                tvStepNumber.visibility = View.GONE
                // A non-null step.icon wins. Otherwise completed is checked first, so a step that
                // is both completed and current shows ✓ but still gets the preparing colour below.
                tvStepIcon.text = step.icon ?: when {
                    step.isCompleted -> "✓"
                    step.isCurrent -> "👨‍🍳"
                    else -> "○"
                }

                if (step.isCurrent) {
                    tvStepIcon.setTextColor(ContextCompat.getColor(context, R.color.status_preparing))
                } else {
                    tvStepIcon.setTextColor(ContextCompat.getColor(context, R.color.status_delivered))
                }
            } else {
                tvStepIcon.visibility = View.GONE
                tvStepNumber.visibility = View.VISIBLE
                // One-based position, so the third row shows "3".
                tvStepNumber.text = (adapterPosition + 1).toString()
                tvStepNumber.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))
            }

            // INVISIBLE rather than GONE keeps the line's space, so the icon column stays aligned
            // on the first and last rows.
            vLineTop.visibility = if (adapterPosition == 0) View.INVISIBLE else View.VISIBLE
            vLineBottom.visibility = if (isLast) View.INVISIBLE else View.VISIBLE

            // Both connectors take their colour from this step's completion alone.
            val lineColor = if (step.isCompleted) {
                ContextCompat.getColor(context, R.color.status_delivered)
            } else {
                ContextCompat.getColor(context, android.R.color.darker_gray)
            }
            vLineTop.setBackgroundColor(lineColor)
            vLineBottom.setBackgroundColor(lineColor)

            // Current outranks completed here too, so the active step's title uses the preparing
            // colour.
            val textColor = when {
                step.isCurrent -> ContextCompat.getColor(context, R.color.status_preparing)
                step.isCompleted -> ContextCompat.getColor(context, R.color.text_primary)
                else -> ContextCompat.getColor(context, android.R.color.darker_gray)
            }
            tvStepTitle.setTextColor(textColor)
        }
    }
}
