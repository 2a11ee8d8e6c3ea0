/*
 * Holds a medication calculator feed and the weight entry state used to convert between pounds and
 * kilograms. The init block launches a coroutine in viewModelScope that replaces the empty default
 * feed with the API result, so observers of medCalcFeed first see an empty
 * MedicationCalculatorFeed. weightPager 0 means weightText holds pounds; any other value means
 * kilograms.
 */
package com.norvario.core.features.medication_calculator

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.MedicationCalculatorFeed
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MedicationCalculatorViewModel(url: String, xAPIKey: String): ViewModel(){

    private val _medCalcFeed = MutableStateFlow(MedicationCalculatorFeed())
    val medCalcFeed: StateFlow<MedicationCalculatorFeed> get() = _medCalcFeed

    init{
        viewModelScope.launch {
            _medCalcFeed.value = APICoordinator.getInstance()
                .GetSynchronousClassApiResultOkHttpSet(url, xAPIKey,  MedicationCalculatorFeed::class.java)
        }
    }

    val weightText = mutableStateOf("")
    val weightPager = mutableStateOf(0)

    /**
     * Returns the text unchanged when it is already pounds, otherwise multiplies by 2.20462 with
     * one decimal; e.g. pager 1 and text "10" gives 22.0462, formatted "22.0", while unparsable
     * text gives "0".
     */
    fun getWeightInLbs(): String{
        return if (weightPager.value == 0){
            weightText.value.ifEmpty { "0" }
        } else {
            weightText.value.toDoubleOrNull()?.let { "%.1f".format( it * 2.20462 ) } ?: "0"
        }
    }
    /**
     * Mirror of getWeightInLbs: pager 0 and text "10" gives 10 / 2.20462 = 4.53..., formatted
     * "4.5".
     */
    fun getWeightInKgs(): String {
        return if (weightPager.value != 0) {
            weightText.value.ifEmpty { "0" }
        } else {
            weightText.value.toDoubleOrNull()?.let { "%.1f".format( it / 2.20462 ) } ?: "0"
        }
    }



}
