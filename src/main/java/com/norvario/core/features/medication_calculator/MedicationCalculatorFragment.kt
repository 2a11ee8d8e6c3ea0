/*
 * Weight converter screen. It builds a MedicationCalculatorViewModel from the feature's url and
 * API key and copies each feed title into the activity title. It also redraws the
 * pounds-and-kilograms line whenever the text or the kg checkbox changes. The view model holds the
 * entered text and the unit; this fragment only forwards input and renders.
 */
package com.norvario.core.features.medication_calculator

import android.view.View
import android.widget.*
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.*
import com.norvario.core.R
import com.norvario.core.base.*
import com.norvario.core.models.FeatureObject
import com.norvario.core.utility.OCVArgs
import kotlinx.coroutines.launch

class MedicationCalculatorFragment : OCVFragment() {

    /**
     * Lazy because arguments are filled only in onCreateView; ViewModelProvider reuses an existing
     * model, so the factory runs once per owner.
     */
    private val viewModel by lazy {
        val feature = this.arguments.get("featureObject") as FeatureObject
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>) = MedicationCalculatorViewModel(feature.url, feature.xAPIKey) as T
        }).get(MedicationCalculatorViewModel::class.java)
    }

    override fun setLayoutID() {
        layoutID = R.layout.medication_calculator_frag
    }

    override fun onViewInflated() {
        // Collection stops with the view lifecycle, so each recreated view starts its own
        // collector.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.medCalcFeed.collect { mAct.title = it.title } }
        (findViewById(R.id.weight_entry) as TextView).doAfterTextChanged {
            viewModel.weightText.value = it.toString()
            showWeight()
        }
        findViewById(R.id.kg_box).setOnClickListener(this)
        showWeight()
    }

    private fun showWeight() {
        (findViewById(R.id.weight_result) as TextView).text = "${viewModel.getWeightInLbs()} lbs = ${viewModel.getWeightInKgs()} kg"
    }

    override fun onClick(v: View?) {
        // Checked means the entry is in kg: with "10" the line reads "22.0 lbs = 10 kg" instead of
        // "10 lbs = 4.5 kg".
        viewModel.weightPager.value = if ((v as CheckBox).isChecked) 1 else 0
        showWeight()
    }

    companion object {
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment =
            MedicationCalculatorFragment().apply {
                setCoordinatorAct(activity)
                setArguments(bundleOf("args" to args))
            }
    }
}
