/*
 * Marks, with no members of its own, steps that are client operations, such as
 * BankIdClientOperationStep.
 */
package se.braveto.identityserver.haapi.android.sdk.models

interface ClientOperationStep
