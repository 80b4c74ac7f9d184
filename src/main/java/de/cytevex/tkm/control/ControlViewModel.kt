/*
 * Holds observable LiveData for drawer, action bar title, home-as-up, gallery and toolbar
 * navigation state, plus two plain Boolean flags that notify no observers.
 */
package de.cytevex.tkm.control

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ControlViewModel: ViewModel() {
	val canUseDrawer = MutableLiveData<Boolean>()
	val actionBarTitle = MutableLiveData<String?>()
	val displayHomeAsUp = MutableLiveData<Boolean>()
	val showImageGallery = MutableLiveData<Boolean>()
	val toolbarNavigation = MutableLiveData<Boolean?>()
	val navigationMenuChange = MutableLiveData<Boolean>()
	var requestToolbarNavigation = false
	var chatHeadPossible: Boolean = false
}
