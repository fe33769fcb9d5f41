package com.dranero.dtr.client.eclipse.ui.actions;
